<?xml version="1.0" encoding="UTF-8"?>
<!-- a test case as a page of the web engine (Testcase_controller, /testcase/<id>/edit): what it tests, the
     premiums it recorded, the outcome of its last run and the link that runs it -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="premiums" select="('Beitrag', 'Praemie', 'Zahlbeitrag', 'Gesamtbeitrag')"/>
    <xsl:template match="/*">
        <xsl:variable name="key" select="replace(tokenize(@id, '/')[last()], '\.xml$', '')"/>
        <html>
            <head><meta charset="utf-8"/><title>Testfall</title></head>
            <body>
                <h1>Testfall <xsl:value-of select="@description"/></h1>
                <table>
                    <tr><td>Anbieter</td><td><xsl:value-of select="supplier"/></td></tr>
                    <tr><td>Sparte</td><td><xsl:value-of select="class"/></td></tr>
                    <tr><td>Produkt</td><td><xsl:value-of select="product"/></td></tr>
                    <xsl:for-each select="Test/*[1]//*[local-name() = $premiums][not(*)]">
                        <tr><td><xsl:value-of select="local-name()"/> (erwartet)</td><td><xsl:value-of select="."/></td></tr>
                    </xsl:for-each>
                    <tr><td>Letztes Ergebnis</td><td id="result"><xsl:value-of select="if (Results/@success = 'true') then 'erfolgreich' else if (Results) then 'fehlgeschlagen' else ''"/></td></tr>
                </table>
                <p><a id="run" href="/testcase/{$key}/run">Ausf&#xFC;hren</a></p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
