<?xml version="1.0" encoding="UTF-8"?>
<!-- The start page of the calculators (GET /calculator/ of the local web engine, Calculator_controller.on_index):
     a link to each calculator (its configuration vbote/rechner/<type>/1.1/config.xml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/ | /*">
        <html>
            <head><meta charset="utf-8"/><title>Rechner</title></head>
            <body>
                <h1>Rechner</h1>
                <p>W&#xE4;hlen Sie einen Rechner aus dem Men&#xFC; des Kunden; seine Berechnung erscheint hier.</p>
                <ul>
                    <li><a id="versorgung" href="/calculator/versorgung/new">Versorgungsl&#xFC;cke</a></li>
                </ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
