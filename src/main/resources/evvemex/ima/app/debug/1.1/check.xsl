<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the document inspector: its fields (Document, Source, XslChainNumber, XPath)
     exist, so the inspector's view binds to them (a binding without its element writes nothing). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="debug" select="."/>
        <xsl:copy>
            <xsl:copy-of select="@*|node()"/>
            <xsl:for-each select="('Document', 'Source', 'XslChainNumber', 'XPath')[not(. = $debug/*/name())]">
                <xsl:element name="{.}"/>
            </xsl:for-each>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
