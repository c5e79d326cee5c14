<?xml version="1.0" encoding="UTF-8"?>
<!-- the merge dialog (fuml): the fields of the documents of merge_ids side by side, those that differ
     marked, and for each document the link that keeps it and merges the others into it (cmd_merge);
     a fixture (product, supplier) is always the one kept -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="merge_ids" select="()"/>
    <xsl:param name="fixture" select="''"/>
    <xsl:param name="type" select="''"/>

    <xsl:template match="/*">
        <xsl:variable name="documents" select="for $id in $merge_ids return document($id)/*"/>
        <xsl:variable name="names" select="distinct-values($documents/*[not(*)][not(local-name() = 'Temp')]/local-name())"/>
        <VBox>
            <Label text="Datens&#xE4;tze zusammenf&#xFC;hren" font="bold 14"/>
            <TextPane id="merge-table" contentType="text/html" editable="false">
                <table>
                    <tr>
                        <th/>
                        <xsl:for-each select="$documents"><th><xsl:value-of select="@description"/></th></xsl:for-each>
                    </tr>
                    <xsl:for-each select="$names">
                        <xsl:variable name="name" select="."/>
                        <xsl:variable name="values" select="for $d in $documents return string($d/*[local-name() = $name])"/>
                        <tr>
                            <xsl:if test="count(distinct-values($values[. != ''])) gt 1"><xsl:attribute name="bgcolor" select="'#ffe0e0'"/></xsl:if>
                            <td><xsl:value-of select="$name"/></td>
                            <xsl:for-each select="$values"><td><xsl:value-of select="."/></td></xsl:for-each>
                        </tr>
                    </xsl:for-each>
                    <tr>
                        <td/>
                        <xsl:for-each select="$merge_ids">
                            <xsl:variable name="base" select="."/>
                            <td>
                                <xsl:if test="$fixture = '' or $fixture = $base">
                                    <a href="action:cmd_merge?base_id={encode-for-uri($base)}&amp;filler_ids={encode-for-uri(string-join($merge_ids[. != $base], ';'))}">Diesen behalten</a>
                                </xsl:if>
                            </td>
                        </xsl:for-each>
                    </tr>
                </table>
            </TextPane>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
