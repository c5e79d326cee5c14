<?xml version="1.0" encoding="UTF-8"?>
<!-- the Transfer view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Depot&#xFC;bertragung</title></head><body><form method="post">
            <h1>Depot&#xFC;bertragung <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Depotnummer'"/><xsl:with-param name="caption" select="'Depotnummer'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
