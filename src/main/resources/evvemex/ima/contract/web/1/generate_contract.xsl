<?xml version="1.0" encoding="UTF-8"?>
<!-- A contract made from a comparison (template generate_contract, run while it has no questions and names
     its comparison in Beratung): the comparison's customer becomes its Kunde, the price of its product there
     its Beitrag -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*">
        <xsl:variable name="comparison" select="if (starts-with(Beratung, '/db/')) then document(normalize-space(Beratung))/* else ()"/>
        <xsl:variable name="customer" select="$comparison/Assets/Group/Asset[@relation = 'Kunde'][1]/@id"/>
        <xsl:variable name="price" select="$comparison/Temp/Rating/Product[@id = current()/Produkt]/Result/Price"/>
        <xsl:copy>
            <xsl:apply-templates select="@*|node()[not(self::References or self::Beitrag[$price])]"/>
            <xsl:if test="$price"><Beitrag><xsl:value-of select="$price"/></Beitrag></xsl:if>
            <xsl:if test="References or $customer">
                <References>
                    <xsl:apply-templates select="References/Reference[not($customer and @relation = 'Kunde')]"/>
                    <xsl:if test="$customer"><Reference relation="Kunde" id="{$customer}"/></xsl:if>
                </References>
            </xsl:if>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
