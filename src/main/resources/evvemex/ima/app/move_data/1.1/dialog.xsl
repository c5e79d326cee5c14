<?xml version="1.0" encoding="UTF-8"?>
<!-- the move dialog (fuml): the records that point at the source customer (related_ids, from Move_data),
     those that belong to the target marked (initial_checked_ids / checked_ids), the target, and the link
     that moves them (cmd_move_data) or only points the marked ones at the target (cmd_transfer_reference) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="src_id" select="''"/>
    <xsl:param name="dst_id" select="''"/>
    <xsl:param name="related_ids" select="''"/>
    <xsl:param name="initial_checked_ids" select="''"/>
    <xsl:param name="checked_ids" select="''"/>

    <xsl:template match="/*">
        <xsl:variable name="target" select="(normalize-space($dst_id)[. != ''], normalize-space(Target))[1]"/>
        <xsl:variable name="checked" select="tokenize(concat($initial_checked_ids, '|', $checked_ids), '\|')[. != '']"/>
        <xsl:variable name="source" select="if ($src_id != '') then document($src_id)/* else ()"/>
        <!-- the target record (for an id of no record the resolver answers an Error element without id) -->
        <xsl:variable name="target_doc" select="if ($target != '') then document($target)/*[@id] else ()"/>
        <VBox>
            <Label text="Datens&#xE4;tze von {($source/@description, $src_id)[normalize-space()][1]} &#xFC;bertragen" font="bold 14"/>
            <Label text="an"/>
            <TextField id="field-Target" path="/MoveData/Target" autosubmit="true"><xsl:value-of select="$target"/></TextField>
            <TextPane id="move-records" contentType="text/html" editable="false">
                <ul>
                    <xsl:for-each select="tokenize($related_ids, '\|')[. != '']">
                        <li>
                            <xsl:if test=". = $checked"><xsl:attribute name="style" select="'font-weight: bold'"/></xsl:if>
                            <a href="action:cmd_transform?checked={encode-for-uri(.)}"><xsl:value-of select="(document(.)/*/@description, .)[normalize-space()][1]"/></a>
                        </li>
                    </xsl:for-each>
                </ul>
                <xsl:if test="$target_doc and $src_id != '' and $target != $src_id">
                    <p><a href="action:cmd_move_data?src_id={encode-for-uri($src_id)}&amp;target_id={encode-for-uri($target)}">An <xsl:value-of select="$target_doc/@description"/> &#xFC;bertragen</a></p>
                    <xsl:if test="exists($checked)">
                        <p><a href="action:cmd_transfer_reference?documentIds={encode-for-uri(string-join($checked, ';'))}&amp;oldReference={encode-for-uri($src_id)}&amp;newReference={encode-for-uri($target)}">Nur die Verkn&#xFC;pfungen der markierten Datens&#xE4;tze auf <xsl:value-of select="$target_doc/@description"/> umh&#xE4;ngen</a></p>
                    </xsl:if>
                </xsl:if>
            </TextPane>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
