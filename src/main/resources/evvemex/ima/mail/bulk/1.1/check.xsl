<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of a bulk mail: its Template (the mail template its mails take) is the one chosen in
     its view (relation Vorlage); description = that template's Name -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:variable name="template" select="normalize-space((/*/References/Reference[@relation = 'Vorlage']/@id, /*/Template)[normalize-space()][1])"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="if ($template) then document($template)/*/Name else ''"/>
    </xsl:template>
    <xsl:template match="/*/Template">
        <Template><xsl:value-of select="$template"/></Template>
    </xsl:template>
</xsl:stylesheet>
