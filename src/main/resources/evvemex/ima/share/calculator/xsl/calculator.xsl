<?xml version="1.0" encoding="UTF-8"?>
<!-- A calculator as a page (the render stylesheet of Calculator_controller): its entries and results, each leaf element of the calculator document -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/*">
        <html>
            <head><meta charset="utf-8"/><title><xsl:value-of select="(@description, local-name())[normalize-space()][1]"/></title></head>
            <body>
                <h1><xsl:value-of select="(@description, local-name())[normalize-space()][1]"/></h1>
                <table>
                    <xsl:for-each select="*[not(*)][not(local-name() = (&apos;Temp&apos;))]">
                        <tr><td><xsl:value-of select="local-name()"/></td><td><xsl:value-of select="."/></td></tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
