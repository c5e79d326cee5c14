<?xml version="1.0" encoding="UTF-8"?>
<!-- Paper_download_task_base.expandXml: the downloaded list of papers and suppliers is split into one file a
     record (the records with an id) in the cache folder ($CACHE_LOCATION, with a trailing slash). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="CACHE_LOCATION" select="''"/>
    <xsl:template match="/">
        <xsl:for-each select="/*[@id] | /*/*[@id]">
            <xsl:variable name="name" select="replace(tokenize(@id, '/')[last()], '\.xml$', '')"/>
            <xsl:result-document href="{$CACHE_LOCATION}{local-name()}-{$name}.xml" method="xml" encoding="UTF-8">
                <xsl:copy-of select="."/>
            </xsl:result-document>
        </xsl:for-each>
        <expanded count="{count(/*[@id] | /*/*[@id])}"/>
    </xsl:template>
</xsl:stylesheet>
