<?xml version="1.0" encoding="UTF-8"?>
<!-- the Activity view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Aktivit&#xE4;t</title></head><body><form method="post">
            <h1>Aktivit&#xE4;t <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Count'"/><xsl:with-param name="caption" select="'Count'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'RemoteHash'"/><xsl:with-param name="caption" select="'RemoteHash'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Root'"/><xsl:with-param name="caption" select="'Root'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
