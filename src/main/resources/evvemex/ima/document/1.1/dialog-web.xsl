<?xml version="1.0" encoding="UTF-8"?>
<!-- the Document view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Dokument</title></head><body><form method="post">
            <h1>Dokument <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Typ'"/><xsl:with-param name="caption" select="'Typ'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'FileType'"/><xsl:with-param name="caption" select="'FileType'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Dateipfad'"/><xsl:with-param name="caption" select="'Dateipfad'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'DataSource'"/><xsl:with-param name="caption" select="'DataSource'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Version'"/><xsl:with-param name="caption" select="'Version'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
