<?xml version="1.0" encoding="UTF-8"?>
<!--
  The news of an answer of the RSS server (message action RSSRequest, body rss; ima.rss.RSS_task.gen_news):
  one result document a feed item, each a News document that the task stores under its id.
  The answer: <rss><Item><Source/><Guid/><Title/><Link/><Description/><Created/><Ende/></Item>...</rss>
  (Created and Ende as yyyy-MM-dd HH:mm:ss; Ende empty = does not expire).
  existing_news: "id;read;archived" of each news document already stored: its flags are kept.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="existing_news" select="()"/>

    <xsl:template match="/">
        <xsl:for-each select="//Item[normalize-space(Source) != '']">
            <xsl:variable name="id" select="concat('/db/ima/News/', replace(concat(Source, '-', (Guid, Link, Title)[normalize-space()][1]), '[^A-Za-z0-9_\-]', '_'), '.xml')"/>
            <xsl:variable name="existing" select="tokenize(($existing_news[starts-with(., concat($id, ';'))])[1], ';')"/>
            <xsl:result-document href="{$id}">
                <News id="{$id}" config="evvemex/ima/news/1.1/config.xml" description="{Title}">
                    <Source><xsl:value-of select="Source"/></Source>
                    <Title><xsl:value-of select="Title"/></Title>
                    <Link><xsl:value-of select="Link"/></Link>
                    <Description><xsl:value-of select="Description"/></Description>
                    <Created><xsl:value-of select="Created"/></Created>
                    <Ende><xsl:value-of select="Ende"/></Ende>
                    <Gelesen><xsl:value-of select="($existing[2], 'false')[1]"/></Gelesen>
                    <Archiv><xsl:value-of select="($existing[3], 'false')[1]"/></Archiv>
                </News>
            </xsl:result-document>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
