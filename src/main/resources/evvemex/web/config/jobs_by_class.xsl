<?xml version="1.0" encoding="UTF-8"?>
<!-- The jobs of an insurance class (GET /jobs?class_id=..): the professions of the job list jobs.xml (Beruf[@Typ]) with the class record's job types -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="class_id" select="&apos;&apos;"/>
    <xsl:template match="/ | /*">
        <xsl:variable name="class" select="if (starts-with($class_id, &apos;/db/&apos;) and doc-available($class_id)) then document($class_id)/* else ()"/>
        <xsl:variable name="list" select="if (doc-available(&apos;file:jobs.xml&apos;)) then document(&apos;file:jobs.xml&apos;) else ()"/>
        <html>
            <head><meta charset="utf-8"/><title>Berufe</title></head>
            <body>
                <h1>Berufe <xsl:value-of select="($class/Name, $class_id)[normalize-space()][1]"/></h1>
                <ul><xsl:for-each select="$list//Beruf"><li><xsl:value-of select="."/> (<xsl:value-of select="@Typ"/>)</li></xsl:for-each></ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
