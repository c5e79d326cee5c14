<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Activity records: description from Name, Datum, else the Vorgangsnummer (the
     document id; a deep link's activity has no Name); required fields: none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="(string-join((Name, Datum)[normalize-space()], ' ')[.], replace(@id, '^.*/|\.xml$', ''))[1]"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Name', 'Datum', 'Count')"/>
    </xsl:template>
</xsl:stylesheet>
