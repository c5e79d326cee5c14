<?xml version="1.0" encoding="UTF-8"?>
<!-- A comparison as a page (the render stylesheet of Comparison_controller, also used by the test cases):
     its class, its customer and each tariff rated (Rating/Product with Name, Anbieter, Beitrag). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/*">
        <xsl:variable name="class" select="if (starts-with(Class, '/db/')) then document(normalize-space(Class))/* else ()"/>
        <html>
            <head><meta charset="utf-8"/><title>Vergleich</title></head>
            <body>
                <h1>Vergleich <xsl:value-of select="($class/Name, $class/@description, Class)[normalize-space()][1]"/></h1>
                <xsl:if test="normalize-space(@description)"><p><xsl:value-of select="@description"/></p></xsl:if>
                <table id="rating">
                    <tr><th>Anbieter</th><th>Tarif</th><th>Beitrag</th></tr>
                    <xsl:for-each select="Rating/Product">
                        <tr>
                            <td><xsl:value-of select="Anbieter"/></td>
                            <td><xsl:value-of select="(Name, @name)[normalize-space()][1]"/></td>
                            <td><xsl:value-of select="Beitrag"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
