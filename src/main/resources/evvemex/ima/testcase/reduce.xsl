<?xml version="1.0" encoding="UTF-8"?>
<!-- reduce: a test case as it is exported (Export_testcase_action): without its working data (Temp) and
     the outcome of its last run -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*/Temp | /*/Results | @complete"/>
</xsl:stylesheet>
