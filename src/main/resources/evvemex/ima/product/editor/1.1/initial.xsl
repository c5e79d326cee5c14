<?xml version="1.0" encoding="UTF-8"?>
<!-- the first step of the product editor's model transform (ProductEditor: while it has no Temp, or after a
     get from the product server, Temp/get_action_transformation): the working copy of the product in
     Temp/Product (from the server's copy in Temp, else the stored product) with the mark a get sets,
     Temp/get_action_transformation, the product as relation Produkt -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="product" select="(Temp/Product, if (normalize-space(Product)) then document(normalize-space(Product))/Product else ())[1]"/>
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:copy-of select="* except (Temp, References)"/>
            <Temp><xsl:copy-of select="$product"/><get_action_transformation>false</get_action_transformation></Temp>
            <References>
                <xsl:copy-of select="References/Reference[not(@relation = 'Produkt')]"/>
                <Reference relation="Produkt" id="{normalize-space(Product)}"/>
            </References>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
