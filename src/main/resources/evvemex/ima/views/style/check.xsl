<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared part of the records' "check" template (the model transform): copies the record, writes its
     description and marks an empty required field with complete="false" (Managed_document.complete()), a required
     field with type="mandatory" (its binding's check of the value typed). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:template match="/*" priority="-1">
        <xsl:variable name="required" as="xs:string*" xmlns:xs="http://www.w3.org/2001/XMLSchema">
            <xsl:apply-templates select="." mode="required"/>
        </xsl:variable>
        <xsl:copy>
            <xsl:copy-of select="@* except (@description, @complete)"/>
            <xsl:attribute name="description">
                <xsl:apply-templates select="." mode="description"/>
            </xsl:attribute>
            <!-- the kind of a record kept with others of its entity (e.g. a scoring among the notes) -->
            <xsl:variable name="type"><xsl:apply-templates select="." mode="type"/></xsl:variable>
            <xsl:if test="string($type) and not(@type)">
                <xsl:attribute name="type" select="$type"/>
            </xsl:if>
            <xsl:apply-templates select="node()">
                <xsl:with-param name="required" select="$required" tunnel="yes"/>
            </xsl:apply-templates>
            <!-- a required field that is missing altogether -->
            <xsl:variable name="record" select="."/>
            <!-- the elements the record's code writes into (xpath_elem(..).setText) -->
            <xsl:variable name="skeleton" as="xs:string*" xmlns:xs="http://www.w3.org/2001/XMLSchema">
                <xsl:apply-templates select="." mode="skeleton"/>
            </xsl:variable>
            <xsl:for-each select="$skeleton[not(. = $required)]">
                <xsl:variable name="name" select="."/>
                <xsl:if test="not($record/*[local-name() = $name])">
                    <xsl:element name="{$name}"/>
                </xsl:if>
            </xsl:for-each>
            <xsl:for-each select="$required">
                <xsl:variable name="name" select="."/>
                <xsl:if test="not($record/*[local-name() = $name])">
                    <xsl:element name="{$name}"><xsl:attribute name="type" select="'mandatory'"/><xsl:attribute name="complete" select="'false'"/></xsl:element>
                </xsl:if>
            </xsl:for-each>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/*/*">
        <xsl:param name="required" tunnel="yes" select="()"/>
        <xsl:copy>
            <xsl:copy-of select="@* except @complete"/>
            <!-- the field's binding marks it again when it is left empty (Abstract_binding.checkRequired) -->
            <xsl:if test="local-name() = $required and not(@type) and not(*)">
                <xsl:attribute name="type" select="'mandatory'"/>
            </xsl:if>
            <xsl:if test="local-name() = $required and normalize-space(.) = '' and not(*)">
                <xsl:attribute name="complete" select="'false'"/>
            </xsl:if>
            <xsl:copy-of select="node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/*" mode="description"/>
    <xsl:template match="/*" mode="required"/>
    <xsl:template match="/*" mode="type"/>
    <xsl:template match="/*" mode="skeleton"/>

    <xsl:template name="required">
        <xsl:param name="name"/>
        <xsl:sequence select="$name"/>
    </xsl:template>
</xsl:stylesheet>
