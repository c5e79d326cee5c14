<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Damage records: description from Nummer, Datum; required fields: Datum; the elements its
     view's fields are bound to (as the Person's check) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Nummer, Datum)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Datum'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Nummer', 'Schadennummer', 'Gemeldet', 'Status', 'Hergang', 'Schadenhoehe', 'Comment')"/>
    </xsl:template>
</xsl:stylesheet>
