<?xml version="1.0" encoding="UTF-8"?>
<!-- the fund redeployment's view (fuml): its data, the fund (relation Fonds), the redeployment's commands -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Titel'"/><xsl:with-param name="caption" select="'Titel'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Email'"/><xsl:with-param name="caption" select="'E-Mail-Text'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                </Level>
                <Level name="fonds" caption="Fonds">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Fonds'"/><xsl:with-param name="columns" select="('Name=Name', 'ISIN=ISIN', 'WKN=WKN')"/><xsl:with-param name="entity" select="'Product'"/><xsl:with-param name="config" select="'evvemex/ima/product/fonds/1.1/config.xml'"/></xsl:call-template>
                </Level>
                <Level name="archive" caption="Archiv">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Archiv'"/><xsl:with-param name="columns" select="('Name=Name', 'FileType=FileType', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Document'"/><xsl:with-param name="foreign" select="'Objekt'"/></xsl:call-template>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_fonds_redeploy=Umschichten', 'cmd_clear_fonds_redeploy=Verwerfen')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
