<?xml version="1.0" encoding="UTF-8"?>
<!-- the test cases page of the local web engine (/testcase, Testcase_controller.on_index): each test case
     with the links that run it (in the program, in the browser) and the link that runs them all.
     Parameters: testcases (the test case documents), testcases_count, jar_mode. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="testcases" select="()"/>
    <xsl:param name="testcases_count" select="0"/>
    <xsl:param name="jar_mode" select="false()"/>

    <xsl:template match="/ | /*">
        <html>
            <head><meta charset="utf-8"/><title>Testf&#xE4;lle</title></head>
            <body>
                <h1>Testf&#xE4;lle (<xsl:value-of select="$testcases_count"/>)</h1>
                <p>
                    <a href="/testcase/run">Alle ausf&#xFC;hren</a>
                    <xsl:text> | </xsl:text>
                    <a href="/testcase/run_selenium_all">Alle im Browser ausf&#xFC;hren</a>
                </p>
                <table>
                    <tr><th>Anbieter</th><th>Sparte</th><th>Produkt</th><th>Testfall</th><th>Letztes Ergebnis</th><th/></tr>
                    <xsl:for-each select="$testcases">
                        <xsl:variable name="key" select="replace(tokenize(@id, '/')[last()], '\.xml$', '')"/>
                        <tr>
                            <td><xsl:value-of select="supplier"/></td>
                            <td><xsl:value-of select="class"/></td>
                            <td><xsl:value-of select="product"/></td>
                            <td><xsl:value-of select="@description"/></td>
                            <td><xsl:value-of select="if (Results/@success = 'true') then 'erfolgreich' else if (Results) then 'fehlgeschlagen' else ''"/></td>
                            <td>
                                <a href="/testcase/{$key}/run">Ausf&#xFC;hren</a>
                                <xsl:text> </xsl:text>
                                <a href="/testcase/{$key}/run_selenium">Im Browser</a>
                            </td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
