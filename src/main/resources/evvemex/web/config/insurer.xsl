<?xml version="1.0" encoding="UTF-8"?>
<!-- The insurers page of the local web engine (GET /insurer): the insurers model's rows (data/row/Name: the suppliers' names of the supplier fixtures), which the engine hands in -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/ | /*">
        <html>
            <head><meta charset="utf-8"/><title>Versicherer</title></head>
            <body>
                <h1>Versicherer</h1>
                <ul><xsl:for-each select="descendant-or-self::row/Name"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
