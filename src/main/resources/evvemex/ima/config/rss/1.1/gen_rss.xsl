<?xml version="1.0" encoding="UTF-8"?>
<!--
  The subscribed sources from an answer of the RSS server that holds a source list (ima.rss.RSS_task.gen_rss):
  <rss><SourceList><Source><ID/><Name/><Url/></Source>...</SourceList>...</rss> becomes the document
  /db/ima/Config/RSS.xml: <Config><Sources><Source><ID/><Name/><Url/></Source>...</Sources></Config>.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <Config id="/db/ima/Config/RSS.xml" config="evvemex/ima/config/rss/1.1/config.xml" description="RSS-Quellen">
            <Sources>
                <xsl:for-each select="/rss/SourceList/Source[normalize-space(ID) != '']">
                    <Source>
                        <ID><xsl:value-of select="ID"/></ID>
                        <Name><xsl:value-of select="Name"/></Name>
                        <Url><xsl:value-of select="Url"/></Url>
                    </Source>
                </xsl:for-each>
            </Sources>
        </Config>
    </xsl:template>
</xsl:stylesheet>
