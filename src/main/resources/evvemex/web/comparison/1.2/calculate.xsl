<?xml version="1.0" encoding="UTF-8"?>
<!-- The local calculation of a comparison (template calculate): the results of the products that calculate
     here (parameter product_results, one Results document a product) go into their Result; the others keep
     the price that is asked of the online calculation (template request) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="product_results" select="()"/>
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*/Temp/Rating/Product/Result/Price[@state = 'ask'][normalize-space() = '']">
        <xsl:variable name="id" select="../../@id"/>
        <xsl:variable name="local" select="$product_results[@product = $id]/Price[normalize-space()][1]"/>
        <xsl:choose>
            <xsl:when test="$local"><Price state="local"><xsl:value-of select="$local"/></Price></xsl:when>
            <xsl:otherwise><xsl:copy-of select="."/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
