<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of mail templates: description = Name, required: Name; the Body its view's text is bound to -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description"><xsl:value-of select="Name"/></xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Name'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Body'"/></xsl:call-template>
        <xsl:sequence select="'Subject'"/>
    </xsl:template>
</xsl:stylesheet>
