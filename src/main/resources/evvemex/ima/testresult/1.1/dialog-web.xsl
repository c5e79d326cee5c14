<?xml version="1.0" encoding="UTF-8"?>
<!-- a test result as a page of the web engine (Testresult_controller, /testresult/<id>/edit): the counts and
     each test case with its outcome and the premiums that differed -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <html>
            <head><meta charset="utf-8"/><title>Testergebnis</title></head>
            <body>
                <h1><xsl:value-of select="(description, @description)[normalize-space()][1]"/></h1>
                <p id="counts"><xsl:value-of select="total"/> Testf&#xE4;lle: <xsl:value-of select="success"/> erfolgreich, <xsl:value-of select="failed"/> fehlgeschlagen, <xsl:value-of select="(cancelled[normalize-space()], 0)[1]"/> abgebrochen, <xsl:value-of select="(skipped[normalize-space()], 0)[1]"/> &#xFC;bersprungen</p>
                <table>
                    <xsl:for-each select="Testcase">
                        <tr>
                            <td><xsl:value-of select="@description"/></td>
                            <td><xsl:value-of select="if (Results/@success = 'true') then 'erfolgreich' else 'fehlgeschlagen'"/></td>
                            <td><xsl:for-each select="Results/Result"><xsl:value-of select="concat(@field, ': erwartet ', @expected, ', ist ', @actual)"/><br/></xsl:for-each></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
