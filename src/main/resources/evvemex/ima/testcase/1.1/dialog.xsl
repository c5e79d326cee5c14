<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a test case (fuml): what it tests, the outcome of its last run and the fields that differed -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label id="testcase-title" text="{@description}" font="bold 14"/>
            <Label id="testcase-result" text="{if (Results/@success = 'true') then 'Erfolgreich' else if (Results) then 'Fehlgeschlagen' else 'Nicht ausgef&#xFC;hrt'}"/>
            <TextPane id="testcase-differences" contentType="text/html" editable="false">
                <table>
                    <tr><th>Feld</th><th>Erwartet</th><th>Ergebnis</th></tr>
                    <xsl:for-each select="Results/Result">
                        <tr><td><xsl:value-of select="@field"/></td><td><xsl:value-of select="@expected"/></td><td><xsl:value-of select="@actual"/></td></tr>
                    </xsl:for-each>
                </table>
            </TextPane>
            <ActionList id="testcase-actions">
                <Action command="cmd_run_testcase" name="Ausf&#xFC;hren"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
