<?xml version="1.0" encoding="UTF-8"?>
<!-- The landing page of a class's comparison (GET /comparison/<class>/class), its last step: the page
     evvemex/web/comparison/landingpage/dialog.xsl made, as it is, with the program's head -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="head">
        <xsl:copy>
            <meta charset="utf-8"/>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
