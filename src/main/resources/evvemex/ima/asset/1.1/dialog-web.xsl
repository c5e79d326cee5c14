<?xml version="1.0" encoding="UTF-8"?>
<!-- the Asset view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Objekt</title></head><body><form method="post">
            <h1>Objekt <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Group'"/><xsl:with-param name="caption" select="'Gruppe'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Bezeichnung'"/><xsl:with-param name="caption" select="'Bezeichnung'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Kennzeichen'"/><xsl:with-param name="caption" select="'Kennzeichen'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Wert'"/><xsl:with-param name="caption" select="'Wert'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
