<?xml version="1.0" encoding="UTF-8"?>
<!-- the Note view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Fondsumschichtung</title></head><body><form method="post">
            <h1>Fondsumschichtung <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Titel'"/><xsl:with-param name="caption" select="'Titel'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Email'"/><xsl:with-param name="caption" select="'E-Mail-Text'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
