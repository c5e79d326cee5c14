<?xml version="1.0" encoding="UTF-8"?>
<!-- the backup dialog (fuml): the folder of the backup; OK starts it, Abbrechen skips it -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label text="Datensicherung" font="bold 16"/>
            <Label text="Ihre Daten werden in diesen Ordner gesichert:"/>
            <GridPanel>
                <Label text="Ordner"/>
                <TextField id="field-BackupPath" path="/{local-name()}/BackupPath"><xsl:value-of select="BackupPath"/></TextField>
            </GridPanel>
            <ButtonPanel>
                <Button text="Sichern" command="cmd_ok"/>
                <Button text="Abbrechen" command="cmd_cancel"/>
            </ButtonPanel>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
