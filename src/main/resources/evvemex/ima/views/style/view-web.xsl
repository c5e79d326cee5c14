<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared named templates of the record views (HTML for the browser stand-in). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template name="field">
        <xsl:param name="name"/>
        <xsl:param name="caption" select="$name"/>
        <xsl:variable name="node" select="/*/*[local-name() = $name]"/>
        <tr>
            <td><label for="{$name}"><xsl:value-of select="$caption"/></label></td>
            <td><input type="text" id="{$name}" name="{$name}" data-path="/{local-name(/*)}/{$name}" value="{$node}">
                <xsl:if test="$node/@complete = 'false'"><xsl:attribute name="class" select="'incomplete'"/></xsl:if>
            </input></td>
        </tr>
    </xsl:template>
</xsl:stylesheet>
