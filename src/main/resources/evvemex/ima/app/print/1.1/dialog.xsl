<?xml version="1.0" encoding="UTF-8"?>
<!-- the print choice (fuml): the printings offered for the record, and the command that prints them to one PDF -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label text="{@description}" font="bold 14"/>
            <xsl:for-each select="Documents/Document">
                <CheckBox id="printing-{@id}" text="{@name}" selected="{not(@enabled = 'false')}"
                          path="/Print/Documents/Document[{position()}]/@enabled"><xsl:value-of select="@name"/></CheckBox>
            </xsl:for-each>
            <ActionList id="print-actions">
                <Action command="cmd_print" name="Drucken"/>
                <Action command="cmd_close" name="Abbrechen"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
