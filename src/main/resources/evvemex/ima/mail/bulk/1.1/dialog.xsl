<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a bulk mail (fuml): its template, its mails, and the commands that fill them from the
     template and send them -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <VBox>
            <GridPanel>
                <Label text="Vorlage"/>
                <TextField id="field-Template" path="/{local-name()}/Template"><xsl:value-of select="Template"/></TextField>
            </GridPanel>
            <RelationTable id="relation-Mails" name="Mails">
                <Column path="Receiver" caption="Empf&#xE4;nger"/>
                <Column path="@description" caption="Betreff"/>
                <Column path="@state" caption="Status"/>
            </RelationTable>
            <ActionList id="bulk-actions">
                <Action command="cmd_apply_template_to_bulk_mail" name="Vorlage anwenden"/>
                <Action command="cmd_send_selected_mails" name="Senden"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
