<?xml version="1.0" encoding="UTF-8"?>
<!-- reduce: the record as it leaves the program (sent, repaired, compared): without its working data (Temp) and the check's marks -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*/Temp | @complete"/>
</xsl:stylesheet>
