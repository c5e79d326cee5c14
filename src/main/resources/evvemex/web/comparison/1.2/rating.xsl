<?xml version="1.0" encoding="UTF-8"?>
<!-- The rated tariffs of a comparison (view "rating", also part of dialog_web): each Temp/Rating/Product with
     its supplier, its price (Result/Price; empty and state="ask" while it is asked) or why it failed; the links
     that ask the prices still open and, for a page given a share_url, that shares the comparison -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="base_path" select="''"/>
    <xsl:param name="share_url" select="''"/>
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
            <xsl:variable name="pending" select="count(/*/Temp/Rating/Product[not(@failed = 'true')][Result/Price[@state = 'ask'][normalize-space() = '']])"/>
            <xsl:if test="$pending gt 0">
                <p><a id="request_prices" href="{$base_path}/request_prices">Preise anfragen (<xsl:value-of select="$pending"/> offen)</a></p>
            </xsl:if>
            <xsl:if test="normalize-space($share_url)">
                <p><a id="share" href="{$base_path}/share?share_url={encode-for-uri($share_url)}">Teilen</a></p>
            </xsl:if>
        </div>
    </xsl:template>
</xsl:stylesheet>
