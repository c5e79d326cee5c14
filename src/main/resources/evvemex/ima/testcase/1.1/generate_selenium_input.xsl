<?xml version="1.0" encoding="UTF-8"?>
<!--
  The input of a browser run of a test case (run_tariff_testcase.cjs, Export_testcase_action with
  generate_cypress_json): the recorded offer's entries as field/value pairs in the order of the offer,
  and the premiums it must show.
  <selection testcase="id" product=".." mode=".."><field path="/Note/..">value</field>...
  <expect field="Beitrag">value</expect>...</selection>
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="premiums" select="('Beitrag', 'Praemie', 'Zahlbeitrag', 'Gesamtbeitrag')"/>
    <xsl:template match="/">
        <xsl:variable name="testcase" select="/*"/>
        <xsl:variable name="note" select="$testcase/Test/*[1]"/>
        <selection testcase="{$testcase/@id}" product="{$testcase/product}" mode="{$testcase/Mode}">
            <xsl:for-each select="$note//*[not(*)][normalize-space()][not(local-name() = $premiums)][not(ancestor::References or ancestor::Temp)]">
                <field path="/{string-join((ancestor-or-self::* intersect $note/descendant-or-self::*)/local-name(), '/')}"><xsl:value-of select="."/></field>
            </xsl:for-each>
            <xsl:for-each select="$note//*[local-name() = $premiums][not(*)][normalize-space()]">
                <expect field="{local-name()}"><xsl:value-of select="."/></expect>
            </xsl:for-each>
        </selection>
    </xsl:template>
</xsl:stylesheet>
