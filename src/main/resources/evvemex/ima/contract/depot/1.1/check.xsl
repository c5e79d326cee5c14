<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Contract records: description from Nummer; required fields: none; a new depot is an application, which its update from INEX makes a vertrag;
     the elements its view's fields are bound to (as the Contract's check) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Nummer)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*[not(normalize-space(Status))]">
        <xsl:variable name="record"><xsl:copy><xsl:copy-of select="@*, node() except Status"/><Status>antrag</Status></xsl:copy></xsl:variable>
        <xsl:apply-templates select="$record/*"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Nummer', 'Depotnummer', 'Datum', 'Beginn', 'Wert', 'Comment')"/>
    </xsl:template>
</xsl:stylesheet>
