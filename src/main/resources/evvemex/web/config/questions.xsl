<?xml version="1.0" encoding="UTF-8"?>
<!-- The questions page (GET /questions[?class_id=..]): the questions (Frage elements) of the class record, or a hint to choose one -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="class_id" select="&apos;&apos;"/>
    <xsl:template match="/ | /*">
        <xsl:variable name="class" select="if (starts-with($class_id, &apos;/db/&apos;) and doc-available($class_id)) then document($class_id)/* else ()"/>
        <html>
            <head><meta charset="utf-8"/><title>Fragen</title></head>
            <body>
                <h1>Fragen <xsl:value-of select="($class/Name, $class_id)[normalize-space()][1]"/></h1>
                <xsl:choose>
                    <xsl:when test="$class"><ol><xsl:for-each select="$class//Frage"><li><xsl:value-of select="."/></li></xsl:for-each></ol></xsl:when>
                    <xsl:otherwise><p>Bitte w&#xE4;hlen Sie eine Sparte (class_id).</p></xsl:otherwise>
                </xsl:choose>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
