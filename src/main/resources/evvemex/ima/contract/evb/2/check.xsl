<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Contract records: description from EVBNummer (without one: eVB); required fields: none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="(EVBNummer[normalize-space()], 'eVB')[1]"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'VSNR'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Seal'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Zustand'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBNummer'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBBegin'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBValidity'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBHint'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBError'"/></xsl:call-template>
    </xsl:template>
</xsl:stylesheet>
