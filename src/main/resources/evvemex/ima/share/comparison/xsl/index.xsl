<?xml version="1.0" encoding="UTF-8"?>
<!--
  The start page of a comparison (GET /comparison/ of the local web engine, Comparison_controller.on_index):
  the customer it is for (context: a record id) and the insurance class to compare (class: the id of a
  Class record); with both, the link that opens the comparison of that class (/comparison/<class>/class)
  and the one that makes the comparison for the customer (/comparison/<Kuerzel>/new).
  The query parameters of the request are the stylesheet's parameters.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="context" select="''"/>
    <xsl:param name="class" select="''"/>

    <xsl:template match="/ | /*">
        <xsl:variable name="customer" select="if (starts-with($context, '/db/')) then document($context)/* else ()"/>
        <xsl:variable name="class_doc" select="if (starts-with($class, '/db/')) then document($class)/* else ()"/>
        <xsl:variable name="class_key" select="replace(tokenize($class, '/')[last()], '\.xml$', '')"/>
        <html>
            <head><meta charset="utf-8"/><title>Vergleich</title></head>
            <body>
                <h1>Vergleich</h1>
                <xsl:if test="$customer">
                    <p id="customer">F&#xFC;r <xsl:value-of select="$customer/@description"/></p>
                </xsl:if>
                <form method="get" action="/comparison/">
                    <input type="hidden" name="context" value="{$context}"/>
                    <label>Sparte <input name="class" value="{$class}"/></label>
                    <button type="submit">Weiter</button>
                </form>
                <xsl:if test="$class_key != ''">
                    <p><a id="start" href="/comparison/{encode-for-uri($class_key)}/class?context={encode-for-uri($context)}">
                        <xsl:value-of select="($class_doc/Name, $class_doc/@description, $class_key)[normalize-space()][1]"/> vergleichen</a></p>
                    <p><a id="new" href="/comparison/{encode-for-uri(lower-case(($class_doc/Kuerzel, $class_key)[normalize-space()][1]))}/new?context={encode-for-uri($context)}">Vergleich anlegen</a></p>
                </xsl:if>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
