<?xml version="1.0" encoding="UTF-8"?>
<!-- The calculation of the calculator "versorgung" (its model transform): Bedarf = Nettoeinkommen x
     Versorgungsgrad / 100, Luecke = Bedarf - Rente (not below 0), LueckeDann = Luecke x (1 + Inflation /
     100) ^ Jahre; an entry that is no number is marked complete="false" and leaves the results empty. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema"
        exclude-result-prefixes="xs">
    <xsl:variable name="entries" select="('Nettoeinkommen', 'Versorgungsgrad', 'Rente', 'Jahre', 'Inflation')"/>
    <xsl:variable name="defaults" select="('', '80', '', '', '2')"/>

    <xsl:template match="/*">
        <xsl:variable name="root" select="."/>
        <xsl:variable name="values" as="xs:string*" select="for $i in 1 to count($entries) return (($root/*[local-name() = $entries[$i]])[normalize-space()], $defaults[$i])[1]"/>
        <xsl:variable name="numbers" select="for $v in $values return if ($v castable as xs:double) then xs:double($v) else ()"/>
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:for-each select="$entries">
                <xsl:variable name="i" select="position()"/>
                <xsl:element name="{.}">
                    <xsl:if test="not($values[$i] castable as xs:double)"><xsl:attribute name="complete" select="'false'"/></xsl:if>
                    <xsl:value-of select="$values[$i]"/>
                </xsl:element>
            </xsl:for-each>
            <xsl:variable name="bedarf" select="if (count($numbers) = 5) then $numbers[1] * $numbers[2] div 100 else ()"/>
            <xsl:variable name="luecke" select="if (exists($bedarf)) then max((0, $bedarf - $numbers[3])) else ()"/>
            <Bedarf><xsl:value-of select="if (exists($bedarf)) then format-number($bedarf, '0.00') else ''"/></Bedarf>
            <Luecke><xsl:value-of select="if (exists($luecke)) then format-number($luecke, '0.00') else ''"/></Luecke>
            <LueckeDann><xsl:value-of select="if (exists($luecke)) then format-number($luecke * math:pow(1 + $numbers[5] div 100, $numbers[4]), '0.00') else ''" xmlns:math="http://www.w3.org/2005/xpath-functions/math"/></LueckeDann>
            <xsl:copy-of select="*[not(local-name() = ($entries, 'Bedarf', 'Luecke', 'LueckeDann'))]"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
