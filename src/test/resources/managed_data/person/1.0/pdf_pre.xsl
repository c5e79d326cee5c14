<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/Person">
        <Sheet><Line><xsl:value-of select="concat(Vorname, ' ', Name)"/></Line><Line><xsl:value-of select="Ort"/></Line></Sheet>
    </xsl:template>
</xsl:stylesheet>
