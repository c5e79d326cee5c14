<?xml version="1.0" encoding="UTF-8"?>
<!-- The configuration pages of the local web engine (GET /defs): links to the insurers, the jobs of a class and the questions -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/ | /*">
        <html>
            <head><meta charset="utf-8"/><title>Konfiguration</title></head>
            <body>
                <h1>Konfiguration</h1>
                <ul>
                    <li><a href="/insurer">Versicherer</a></li>
                    <li><a href="/questions">Fragen</a></li>
                </ul>
                <form method="get" action="/jobs"><label>Berufe der Sparte <input name="class_id"/></label><button type="submit">Anzeigen</button></form>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
