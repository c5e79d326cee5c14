<?xml version="1.0" encoding="UTF-8"?>
<!-- the Damage view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Schadennummer'"/><xsl:with-param name="caption" select="'Schadennummer'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Gemeldet'"/><xsl:with-param name="caption" select="'Gemeldet'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Hergang'"/><xsl:with-param name="caption" select="'Hergang'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Schadenhoehe'"/><xsl:with-param name="caption" select="'Schadenh&#xF6;he'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                </Level>
                <Level name="archive" caption="Archiv">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Archiv'"/><xsl:with-param name="columns" select="('Name=Name', 'FileType=FileType', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Document'"/><xsl:with-param name="foreign" select="('Objekt', 'Source')"/></xsl:call-template>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_print=Drucken')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
