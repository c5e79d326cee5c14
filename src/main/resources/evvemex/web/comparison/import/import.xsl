<?xml version="1.0" encoding="UTF-8"?>
<!-- The comparison imported (Finish_comparison_import_action): the document of the import view as the
     stored comparison: with new_id its new id, the ids of its assets are then replaced by the action
     (assets_map: asset[@old_id] = new id); the import's working data (Temp) dropped -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="new_id" select="''"/>
    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@* except @id"/>
            <xsl:attribute name="id" select="if ($new_id != '') then $new_id else @id"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*/Temp"/>
</xsl:stylesheet>
