<?xml version="1.0" encoding="UTF-8"?>
<!-- A comparison's tariffs (template generate_products, run when its risk changed): one Temp/Rating/Product
     for each product of its class (the Class record's References), with its name, its supplier and the
     price to ask (Result/Price state="ask"); with the tariffs the comparison service handed out for a
     token (parameter tariffs), only the products named there. Temp/Hash keeps the risk hash of the last run
     (parameter riskHash), so the products are made again only when the risk changed. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="tariffs" select="()"/>
    <xsl:param name="riskHash" select="''"/>
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()[not(self::Temp)]"/>
            <Temp>
                <xsl:apply-templates select="Temp/node()[not(self::Rating or self::Hash)]"/>
                <Hash risk="{$riskHash}"/>
                <Rating>
                    <xsl:variable name="class" select="if (starts-with(Class, '/db/')) then document(normalize-space(Class))/* else ()"/>
                    <xsl:variable name="selected" select="$tariffs//@product"/>
                    <xsl:for-each select="$class/References/Reference[@relation = 'Produkt']/@id">
                        <xsl:variable name="product" select="document(normalize-space(.))/*"/>
                        <xsl:if test="empty($selected) or replace(tokenize(., '/')[last()], '\.xml$', '') = $selected">
                            <xsl:variable name="supplier_id" select="$product/References/Reference[@relation = 'Anbieter']/@id"/>
                            <xsl:variable name="supplier" select="if ($supplier_id) then document(normalize-space($supplier_id[1]))/* else ()"/>
                            <Product id="{.}" origin="class">
                                <Name><xsl:value-of select="$product/Name"/></Name>
                                <Anbieter><xsl:value-of select="($supplier/Kurzname, $supplier/Name)[normalize-space()][1]"/></Anbieter>
                                <Result><Price state="ask"/><Target/></Result>
                            </Product>
                        </xsl:if>
                    </xsl:for-each>
                </Rating>
            </Temp>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
