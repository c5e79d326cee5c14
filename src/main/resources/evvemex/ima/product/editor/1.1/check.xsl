<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of the product editor: description from the edited product's Name; required fields: none; the
     elements of the working copy its view's fields are bound to (initial.xsl copies the product as it is) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join(('Produkteditor', Temp/Product/Name)[normalize-space()], ': ')"/>
    </xsl:template>
    <xsl:template match="/*/Temp">
        <xsl:copy><xsl:copy-of select="@*"/><xsl:apply-templates select="node()" mode="working_copy"/></xsl:copy>
    </xsl:template>
    <xsl:template match="node()" mode="working_copy"><xsl:copy-of select="."/></xsl:template>
    <xsl:template match="/*/Temp/Product" mode="working_copy">
        <xsl:copy><xsl:copy-of select="@*, node()"/><xsl:for-each select="('Name', 'From', 'To', 'Comment')[not(. = current()/*/local-name())]"><xsl:element name="{.}"/></xsl:for-each></xsl:copy>
    </xsl:template>
</xsl:stylesheet>
