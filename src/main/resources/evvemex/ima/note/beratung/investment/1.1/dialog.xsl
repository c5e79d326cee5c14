<?xml version="1.0" encoding="UTF-8"?>
<!-- the investment consultation's view (fuml): its data and its archived printouts -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Dokumentation'}">
                <Level name="Dokumentation" caption="Dokumentation">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Titel'"/><xsl:with-param name="caption" select="'Titel'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Anlass'"/><xsl:with-param name="caption" select="'Anlass'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Fonds'"/><xsl:with-param name="caption" select="'Fonds'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                </Level>
                <Level name="Archiv" caption="Archiv">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Document-Objekt'"/><xsl:with-param name="columns" select="('Name=Name', 'FileType=FileType', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Document'"/><xsl:with-param name="foreign" select="'Source'"/></xsl:call-template>
                </Level>
            </Wizard>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
