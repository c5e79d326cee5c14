<?xml version="1.0" encoding="UTF-8"?>
<!-- the Product view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Produkteditor</title></head><body><form method="post">
            <h1>Produkteditor <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'From'"/><xsl:with-param name="caption" select="'From'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'To'"/><xsl:with-param name="caption" select="'To'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
