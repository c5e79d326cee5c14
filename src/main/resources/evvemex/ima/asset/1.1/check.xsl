<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Asset records: description from Group, its number, Bezeichnung ("Hausrat 2: Wohnung";
     Asset.obtain_new_asset_number reads the number before the colon and hands the next one of the owner's
     group as new_asset_number, kept in Nummer); required fields: Bezeichnung -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:param name="new_asset_number" select="''"/>
    <!-- an asset whose description names its group keeps the number it reads there, as Asset reads the other
         assets' numbers (none for the first of a group); only a new asset or a new group takes new_asset_number -->
    <xsl:variable name="group" select="replace(/*/Group, '^.*/|\.xml$', '')"/>
    <xsl:variable name="new_number" select="if ($group and starts-with(/*/@description, $group))
        then replace(tokenize(/*/@description, ':')[1], '^.*\D', '') else $new_asset_number"/>
    <xsl:template match="/*" mode="description">
        <xsl:variable name="number" select="(Nummer[normalize-space()], $new_number)[1]"/>
        <xsl:value-of select="string-join((string-join(($group, $number)[normalize-space()], ' '), Bezeichnung)[normalize-space()], ': ')"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Bezeichnung'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Nummer', 'Group', 'Kennzeichen', 'Wert', 'Comment')"/>
    </xsl:template>
    <xsl:template match="/*/Nummer[not(normalize-space())]">
        <Nummer><xsl:value-of select="$new_number"/></Nummer>
    </xsl:template>
</xsl:stylesheet>
