<?xml version="1.0" encoding="UTF-8"?>
<!-- the print choice (fuml): the printings offered for the record, and the command that prints them to one PDF -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label text="{@description}" font="bold 14"/>
            <xsl:for-each select="Documents/Document">
                <CheckBox id="printing-{@id}" text="{@name}" selected="{not(@enabled = 'false')}"
                          path="/Print/Documents/Document[{position()}]/Enabled"><xsl:value-of select="@name"/></CheckBox>
            </xsl:for-each>
            <ButtonPanel>
                <Button id="print-print" text="Drucken" command="cmd_print"/>
                <Button id="print-close" text="Abbrechen" command="cmd_close"/>
            </ButtonPanel>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
