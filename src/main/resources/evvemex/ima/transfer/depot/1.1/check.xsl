<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Transfer records: description from Nummer, Datum; required fields: none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Nummer, Datum)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Nummer', 'Depotnummer', 'Status', 'Datum', 'Comment')"/>
    </xsl:template>
</xsl:stylesheet>
