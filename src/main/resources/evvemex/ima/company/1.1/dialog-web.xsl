<?xml version="1.0" encoding="UTF-8"?>
<!-- the Company view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Firma</title></head><body><form method="post">
            <h1>Firma <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Zusatz'"/><xsl:with-param name="caption" select="'Zusatz'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Rechtsform'"/><xsl:with-param name="caption" select="'Rechtsform'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Branche'"/><xsl:with-param name="caption" select="'Branche'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Strasse'"/><xsl:with-param name="caption" select="'Stra&#xDF;e'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Hausnummer'"/><xsl:with-param name="caption" select="'Nr.'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Adresszusatz'"/><xsl:with-param name="caption" select="'Adresszusatz'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'PLZ'"/><xsl:with-param name="caption" select="'PLZ'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Ort'"/><xsl:with-param name="caption" select="'Ort'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Bundesland'"/><xsl:with-param name="caption" select="'Bundesland'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Land'"/><xsl:with-param name="caption" select="'Land'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Telefon-Buero'"/><xsl:with-param name="caption" select="'Telefon'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Handy'"/><xsl:with-param name="caption" select="'Mobil'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Fax'"/><xsl:with-param name="caption" select="'Fax'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Email'"/><xsl:with-param name="caption" select="'Email'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'WWW'"/><xsl:with-param name="caption" select="'Internet'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
