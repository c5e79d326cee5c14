<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of a bulk mail: its Template (the mail template its mails take) is the one chosen in
     its view (relation Vorlage), named by the template's Name (@name, the page Serienmails' column Vorlage);
     description = that template's Name -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:variable name="template" select="normalize-space((/*/References/Reference[@relation = 'Vorlage']/@id, /*/Template)[normalize-space()][1])"/>
    <xsl:variable name="name" select="if ($template) then string(document($template)/*/Name) else ''"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="$name"/>
    </xsl:template>
    <!-- a bulk mail made with "Neue Serienmail" has no Template yet: it follows the reference to the template chosen -->
    <xsl:template match="/*/Template | /*[not(Template)]/References">
        <xsl:if test="self::References"><xsl:next-match/></xsl:if>
        <Template name="{$name}"><xsl:value-of select="$template"/></Template>
    </xsl:template>
</xsl:stylesheet>
