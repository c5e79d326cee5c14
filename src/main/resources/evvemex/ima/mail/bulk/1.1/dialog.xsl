<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a bulk mail (fuml): its template, its mails, and the commands that fill them from the
     template and send them -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <VBox>
            <GridPanel>
                <xsl:call-template name="relation_field"><xsl:with-param name="name" select="'Vorlage'"/><xsl:with-param name="entity" select="'Template'"/></xsl:call-template>
            </GridPanel>
            <xsl:call-template name="relation"><xsl:with-param name="name" select="'Mails'"/><xsl:with-param name="columns" select="('Receiver=Empf&#xE4;nger', '@description=Betreff', 'State=Status')"/><xsl:with-param name="entity" select="'Mail'"/><xsl:with-param name="foreign" select="'Bulk'"/></xsl:call-template>
            <ActionList id="bulk-actions">
                <Action command="cmd_apply_template_to_bulk_mail" name="Vorlage anwenden"/>
                <Action command="cmd_send_selected_mails" name="Senden"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
