<?xml version="1.0" encoding="UTF-8"?>
<!-- the Memo view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Notiz</title></head><body><form method="post">
            <h1>Notiz <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Titel'"/><xsl:with-param name="caption" select="'Titel'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Notiz'"/><xsl:with-param name="caption" select="'Notiz'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
