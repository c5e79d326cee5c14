<?xml version="1.0" encoding="UTF-8"?>
<!--
  The run of a test case (its model transform; Testcase.run_testcase): the offer recorded under Test
  is compared with the offer as it stands now (the stored document of the same id, else the copy made
  from AssetStructure): each premium field (Beitrag, Praemie, Zahlbeitrag, Gesamtbeitrag, anywhere in
  it) must hold the recorded value. Results/@success, with a Result for each field that differs.
  Description: "<supplier> - <class> - <product>" or the offer's.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="premiums" select="('Beitrag', 'Praemie', 'Zahlbeitrag', 'Gesamtbeitrag')"/>

    <xsl:template match="/*">
        <xsl:variable name="recorded" select="Test/*[1]"/>
        <xsl:variable name="stored" select="if (normalize-space($recorded/@id)) then document(normalize-space($recorded/@id))/* else ()"/>
        <xsl:variable name="current" select="($stored, AssetStructure/*[local-name() = local-name($recorded)])[1]"/>
        <xsl:variable name="differences" as="element()*">
            <xsl:for-each select="$recorded//*[local-name() = $premiums][not(*)]">
                <xsl:variable name="name" select="local-name()"/>
                <xsl:variable name="now" select="string(($current//*[local-name() = $name][not(*)])[1])"/>
                <xsl:if test="not($current) or normalize-space($now) != normalize-space(.)">
                    <Result field="{$name}" expected="{.}" actual="{$now}"/>
                </xsl:if>
            </xsl:for-each>
        </xsl:variable>
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="(string-join((supplier, class, product)[normalize-space()], ' - ')[. != ''], $recorded/@description, 'Testfall')[1]"/>
            <xsl:copy-of select="node() except Results"/>
            <Results success="{exists($recorded) and empty($differences)}">
                <xsl:copy-of select="$differences"/>
            </Results>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
