<?xml version="1.0" encoding="UTF-8"?>
<!-- The check of a comparison (template check): its customer (Assets/Group/Asset) is complete when it has
     a name and a postal code -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*/Assets/Group/Asset">
        <xsl:copy>
            <xsl:apply-templates select="@*[not(local-name() = 'complete')]"/>
            <xsl:attribute name="complete" select="normalize-space(Name) != '' and normalize-space(PLZ) != ''"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
