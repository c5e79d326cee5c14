<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared named templates of the record views (fuml): a field bound to the record's node, a relation list. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:param name="wizard_level" select="''"/>

    <!-- one labelled text field, bound to /Entity/name; a field the check marked incomplete is shown so -->
    <xsl:template name="field">
        <xsl:param name="name"/>
        <xsl:param name="caption" select="$name"/>
        <xsl:param name="required" select="false()"/>
        <xsl:variable name="node" select="/*/*[local-name() = $name]"/>
        <Label text="{$caption}{if ($required) then ' *' else ''}"/>
        <TextField id="field-{$name}" path="/{local-name(/*)}/{$name}">
            <xsl:if test="$node/@complete = 'false'">
                <xsl:attribute name="tooltip" select="'Pflichtfeld'"/>
                <xsl:attribute name="background" select="'#ffe0e0'"/>
            </xsl:if>
            <xsl:value-of select="$node"/>
        </TextField>
    </xsl:template>

    <!-- the records of one relation of this record, with the command that adds one -->
    <xsl:template name="relation">
        <xsl:param name="name"/>
        <VBox>
            <RelationTable id="relation-{$name}" name="{$name}">
                <Column path="@description" caption="Bezeichnung"/>
                <Column path="@lastChange" caption="Geändert"/>
            </RelationTable>
            <ActionList id="relation-actions-{$name}">
                <Action command="cmd_new" name="Neu"/>
                <Action command="cmd_open" name="Öffnen"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
