<?xml version="1.0" encoding="UTF-8"?>
<!-- the restore dialog (fuml): the folder, its backups to choose from, OK restores the chosen one (the
     program then starts again). RestoreTimemachine shows the view's object as an IDADialog: the root is a
     Dialog element (as Window, but a dialog) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <Dialog title="Datensicherung zur&#xFC;ckspielen" size="550 440">
            <VBox>
                <Label text="Datensicherung zur&#xFC;ckspielen" font="bold 16"/>
                <GridPanel>
                    <Label text="Ordner"/>
                    <TextField id="field-BackupPath" path="/{local-name()}/BackupPath" autosubmit="true"><xsl:value-of select="BackupPath"/></TextField>
                </GridPanel>
                <xsl:choose>
                    <xsl:when test="Backups/File">
                        <RadioGroup id="field-Backup" path="/{local-name()}/Backup">
                            <xsl:for-each select="Backups/File">
                                <RadioButton name="{@name}"><xsl:value-of select="@name"/></RadioButton>
                            </xsl:for-each>
                        </RadioGroup>
                    </xsl:when>
                    <xsl:otherwise><Label text="In diesem Ordner liegt keine Datensicherung (.iba)."/></xsl:otherwise>
                </xsl:choose>
                <ButtonPanel>
                    <Button text="Zur&#xFC;ckspielen" command="cmd_ok"/>
                    <Button text="Abbrechen" command="cmd_cancel"/>
                </ButtonPanel>
            </VBox>
        </Dialog>
    </xsl:template>
</xsl:stylesheet>
