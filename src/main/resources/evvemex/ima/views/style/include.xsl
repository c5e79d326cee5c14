<?xml version="1.0" encoding="UTF-8"?>
<!-- The last step of the views that add it (notes, eVB): the view's markup as it is; a field the
     record's check marked incomplete keeps its marking. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
</xsl:stylesheet>
