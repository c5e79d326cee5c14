<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a mail template in the browser (/template/<id>/edit): a form whose fields post to the document
     (data-path: the node a field is written to; the text is HTML, data-module="html") -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/*">
        <html>
            <head><title><xsl:value-of select="(Name, 'E-Mail-Vorlage')[normalize-space()][1]"/></title></head>
            <body>
                <form method="post">
                    <p><label>Name <input name="/Template/Name" data-path="/Template/Name" value="{Name}"/></label></p>
                    <p><label>Betreff <input name="/Template/Subject" data-path="/Template/Subject" value="{Subject}"/></label></p>
                    <p><textarea name="/Template/Body" data-path="/Template/Body" data-module="html" rows="12" cols="80"><xsl:value-of select="Body"/></textarea></p>
                    <p><button type="submit">Speichern</button></p>
                </form>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
