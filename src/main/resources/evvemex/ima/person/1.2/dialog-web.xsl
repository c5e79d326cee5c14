<?xml version="1.0" encoding="UTF-8"?>
<!-- the Person view (HTML) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view-web.xsl"/>
    <xsl:template match="/*">
        <html><head><title>Person</title></head><body><form method="post">
            <h1>Person <xsl:value-of select="@description"/></h1>
            <table>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Anrede'"/><xsl:with-param name="caption" select="'Anrede'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Titel'"/><xsl:with-param name="caption" select="'Titel'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Vorname'"/><xsl:with-param name="caption" select="'Vorname'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Geboren'"/><xsl:with-param name="caption" select="'Geburtsdatum'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Beruf'"/><xsl:with-param name="caption" select="'Beruf'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Familienstand'"/><xsl:with-param name="caption" select="'Familienstand'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Strasse'"/><xsl:with-param name="caption" select="'Stra&#xDF;e'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Hausnummer'"/><xsl:with-param name="caption" select="'Nr.'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Adresszusatz'"/><xsl:with-param name="caption" select="'Adresszusatz'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'PLZ'"/><xsl:with-param name="caption" select="'PLZ'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Ort'"/><xsl:with-param name="caption" select="'Ort'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Bundesland'"/><xsl:with-param name="caption" select="'Bundesland'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Land'"/><xsl:with-param name="caption" select="'Land'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Adresse'"/><xsl:with-param name="caption" select="'Adresse'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Telefon-Privat'"/><xsl:with-param name="caption" select="'Telefon'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Handy'"/><xsl:with-param name="caption" select="'Mobil'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Fax'"/><xsl:with-param name="caption" select="'Fax'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Email'"/><xsl:with-param name="caption" select="'Email'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Web'"/><xsl:with-param name="caption" select="'Internet'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
            </table>
        </form></body></html>
    </xsl:template>
</xsl:stylesheet>
