<?xml version="1.0" encoding="UTF-8"?>
<!-- A comparison as a page of the web engine (template dialog_web): what it is about and its rated tariffs -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="rating.xsl"/>
    <xsl:import href="summary.xsl"/>
    <xsl:template match="/*">
        <html>
            <head><meta charset="utf-8"/><title>Vergleich</title></head>
            <body>
                <xsl:call-template name="summary"/>
                <xsl:call-template name="rating"/>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
