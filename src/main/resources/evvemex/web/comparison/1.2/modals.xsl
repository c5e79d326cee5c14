<?xml version="1.0" encoding="UTF-8"?>
<!-- The notices of a comparison (view "modals"): the alert the controller set, if any -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="alert" select="''"/>
    <xsl:template match="/*">
        <div id="modals"><xsl:if test="normalize-space($alert)"><p class="alert"><xsl:value-of select="$alert"/></p></xsl:if></div>
    </xsl:template>
</xsl:stylesheet>
