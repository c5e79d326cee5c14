<?xml version="1.0" encoding="UTF-8"?>
<!-- The rated tariffs of a comparison (view "rating", also part of dialog_web): each Temp/Rating/Product with
     its supplier, its price (Result/Price; empty and state="ask" while it is asked) or why it failed -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="base_path" select="''"/>
    <xsl:param name="pending_product_count" select="0"/>
    <xsl:template match="/*">
        <xsl:call-template name="rating"/>
    </xsl:template>
    <xsl:template name="rating">
        <div id="rating" class="level">
            <table>
                <tr><th>Anbieter</th><th>Tarif</th><th>Beitrag</th></tr>
                <xsl:for-each select="/*/Temp/Rating/Product">
                    <tr id="{@id}">
                        <td><xsl:value-of select="Anbieter"/></td>
                        <td><xsl:value-of select="Name"/></td>
                        <td class="price">
                            <xsl:choose>
                                <xsl:when test="normalize-space(Result/Price)"><xsl:value-of select="Result/Price"/> &#x20AC;</xsl:when>
                                <xsl:when test="@failed = 'true'">nicht versicherbar: <xsl:value-of select="Result/Uninsurable"/></xsl:when>
                                <xsl:otherwise>wird angefragt</xsl:otherwise>
                            </xsl:choose>
                        </td>
                    </tr>
                </xsl:for-each>
            </table>
            <xsl:if test="number($pending_product_count) gt 0">
                <p><a id="request_prices" href="{$base_path}/request_prices">Preise anfragen (<xsl:value-of select="$pending_product_count"/> offen)</a></p>
            </xsl:if>
        </div>
    </xsl:template>
</xsl:stylesheet>
