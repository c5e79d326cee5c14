<?xml version="1.0" encoding="UTF-8"?>
<!-- The landing page of a class's comparison (GET /comparison/<class>/class, Comparison_controller):
     class = the key of the Class record (/db/ima/Class/<key>.xml); the link that starts the comparison -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="class" select="''"/>
    <xsl:template match="/ | /*">
        <xsl:variable name="class_doc" select="if ($class != '') then (for $u in concat('/db/ima/Class/', $class, '.xml') return if (doc-available($u)) then document($u)/* else ()) else ()"/>
        <xsl:variable name="name" select="($class_doc/Name, $class_doc/@description, $class)[normalize-space()][1]"/>
        <html>
            <head><title>Vergleich <xsl:value-of select="$name"/></title></head>
            <body>
                <h1>Vergleich <xsl:value-of select="$name"/></h1>
                <p>Vergleichen Sie die Tarife der Anbieter f&#xFC;r <xsl:value-of select="$name"/>.</p>
                <p><a id="start" href="/comparison/?class={encode-for-uri(concat('/db/ima/Class/', $class, '.xml'))}">Vergleich starten</a></p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
