<?xml version="1.0" encoding="UTF-8"?>
<!-- The insurers page of the local web engine (GET /insurer): the insurers of the fixture file insurers.xml (local application data; Versicherer elements), read through the file resolver -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/ | /*">
        <xsl:variable name="list" select="if (doc-available(&apos;file:insurers.xml&apos;)) then document(&apos;file:insurers.xml&apos;) else ()"/>
        <html>
            <head><meta charset="utf-8"/><title>Versicherer</title></head>
            <body>
                <h1>Versicherer</h1>
                <ul><xsl:for-each select="$list//Versicherer"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
