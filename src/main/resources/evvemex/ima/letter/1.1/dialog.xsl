<?xml version="1.0" encoding="UTF-8"?>
<!-- the Letter view (fuml), with its commands: print it, send it printed by mail -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Betreff'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Inhalt'"/></xsl:call-template>
                    </GridPanel>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_print=Drucken', 'cmd_create_email=Versenden')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
