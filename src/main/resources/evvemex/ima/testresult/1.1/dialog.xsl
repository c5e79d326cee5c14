<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a test result (fuml): the counts and each test case with its outcome -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label id="testresult-title" text="{(description, @description)[normalize-space()][1]}" font="bold 14"/>
            <Label id="testresult-counts" text="{total} Testf&#xE4;lle: {success} erfolgreich, {failed} fehlgeschlagen, {(cancelled[normalize-space()], 0)[1]} abgebrochen, {(skipped[normalize-space()], 0)[1]} &#xFC;bersprungen"/>
            <TextPane id="testresult-cases" contentType="text/html" editable="false">
                <table>
                    <xsl:for-each select="Testcase">
                        <tr>
                            <td><xsl:value-of select="@description"/></td>
                            <td><xsl:value-of select="if (Results/@success = 'true') then 'erfolgreich' else 'fehlgeschlagen'"/></td>
                        </tr>
                    </xsl:for-each>
                    <xsl:for-each select="Cancelled/Testcase">
                        <tr><td><xsl:value-of select="@description"/></td><td>abgebrochen</td></tr>
                    </xsl:for-each>
                    <xsl:for-each select="Skipped/Testcase">
                        <tr><td><xsl:value-of select="@description"/></td><td>&#xFC;bersprungen</td></tr>
                    </xsl:for-each>
                </table>
            </TextPane>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
