<?xml version="1.0" encoding="UTF-8"?>
<!-- The start page of the contracts of the local web engine (GET /contract/, Contract_controller.on_index); the query parameters are its parameters (context: the customer) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="context" select="&apos;&apos;"/>
    <xsl:template match="/ | /*">
        <xsl:variable name="customer" select="if (starts-with($context, &apos;/db/&apos;) and doc-available($context)) then document($context)/* else ()"/>
        <html>
            <head><meta charset="utf-8"/><title>Vertrag</title></head>
            <body>
                <h1>Vertrag</h1>
                <xsl:if test="$customer"><p id="customer">F&#xFC;r <xsl:value-of select="$customer/@description"/></p></xsl:if>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
