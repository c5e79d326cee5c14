<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Letter records: description from Betreff, Datum; required fields: Betreff -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Betreff, Datum)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Betreff'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Datum', 'Inhalt')"/>
    </xsl:template>
</xsl:stylesheet>
