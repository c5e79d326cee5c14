<?xml version="1.0" encoding="UTF-8"?>
<!-- GET /comparison/upload: the form that uploads a comparison file (a saved comparison) to import -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/ | /*">
        <html>
            <head><meta charset="utf-8"/><title>Vergleich hochladen</title></head>
            <body>
                <h1>Vergleich hochladen</h1>
                <form method="post" action="/comparison/upload" enctype="multipart/form-data">
                    <input type="file" name="file"/>
                    <button type="submit">Hochladen</button>
                </form>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
