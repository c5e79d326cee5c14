<?xml version="1.0" encoding="UTF-8"?>
<!-- the FollowUp view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Wiedervorlage</title></head><body><form method="post">
            <h1>Wiedervorlage <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Betreff'"/><xsl:with-param name="caption" select="'Betreff'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Wiedervorlage'"/><xsl:with-param name="caption" select="'Wiedervorlage'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Template'"/><xsl:with-param name="caption" select="'Template'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
