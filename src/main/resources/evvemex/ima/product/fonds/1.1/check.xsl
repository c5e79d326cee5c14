<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Product records: description from Name, ISIN; required fields: none; the elements its
     view's fields are bound to (as the Person's check) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Name, ISIN)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Name', 'ISIN', 'WKN', 'Kurs', 'Datum', 'Waehrung', 'Comment')"/>
    </xsl:template>
</xsl:stylesheet>
