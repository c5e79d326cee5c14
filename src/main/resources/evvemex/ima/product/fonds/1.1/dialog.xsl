<?xml version="1.0" encoding="UTF-8"?>
<!-- the Product view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'ISIN'"/><xsl:with-param name="caption" select="'ISIN'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'WKN'"/><xsl:with-param name="caption" select="'WKN'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Kurs'"/><xsl:with-param name="caption" select="'Kurs'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Waehrung'"/><xsl:with-param name="caption" select="'W&#xE4;hrung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_open_fonds_redeployment=Fondsumschichtung')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
