<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of test results: description = the stored description, else the date -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="(description, creation_date)[normalize-space()][1]"/>
    </xsl:template>
    <xsl:template match="/*/*">
        <xsl:copy-of select="."/>
    </xsl:template>
</xsl:stylesheet>
