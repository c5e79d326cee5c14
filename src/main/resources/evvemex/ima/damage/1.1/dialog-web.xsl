<?xml version="1.0" encoding="UTF-8"?>
<!-- the Damage view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Schaden</title></head><body><form method="post">
            <h1>Schaden <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Schadennummer'"/><xsl:with-param name="caption" select="'Schadennummer'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Gemeldet'"/><xsl:with-param name="caption" select="'Gemeldet'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Hergang'"/><xsl:with-param name="caption" select="'Hergang'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Schadenhoehe'"/><xsl:with-param name="caption" select="'Schadenh&#xF6;he'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
