<?xml version="1.0" encoding="UTF-8"?>
<!-- the Contract view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'VSNR'"/><xsl:with-param name="caption" select="'VSNR'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Zustand'"/><xsl:with-param name="caption" select="'Zustand'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Beginn'"/><xsl:with-param name="caption" select="'Beginn'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Vertragsablauf'"/><xsl:with-param name="caption" select="'Vertragsablauf'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Beitrag'"/><xsl:with-param name="caption" select="'Beitrag'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Zahlungsweise'"/><xsl:with-param name="caption" select="'Zahlungsweise'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Geschaeft'"/><xsl:with-param name="caption" select="'Gesch&#xE4;ft'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Antragsart'"/><xsl:with-param name="caption" select="'Antragsart'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Betreuung'"/><xsl:with-param name="caption" select="'Betreuung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Vermittlung'"/><xsl:with-param name="caption" select="'Vermittlung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Uebertragung'"/><xsl:with-param name="caption" select="'&#xDC;bertragung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Policiert'"/><xsl:with-param name="caption" select="'Policiert'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Kuendigung'"/><xsl:with-param name="caption" select="'K&#xFC;ndigung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'KuendigungDurch'"/><xsl:with-param name="caption" select="'K&#xFC;ndigung durch'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Produkt'"/><xsl:with-param name="caption" select="'Produkt'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Anbieter'"/><xsl:with-param name="caption" select="'Anbieter'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Gekuendigt'"/><xsl:with-param name="caption" select="'Gekuendigt'"/></xsl:call-template>
                        <Label text="Maklervertrag"/>
                        <YesNoPanel id="field-Maklervertrag" path="/Contract/Maklervertrag" yesValue="yes" noValue="no"/>
                    </GridPanel>
                </Level>
                <Level name="archive" caption="Archiv">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Archiv'"/><xsl:with-param name="columns" select="('Name=Name', 'FileType=FileType', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Document'"/><xsl:with-param name="foreign" select="('Objekt', 'Source')"/></xsl:call-template>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_online_calculation=Online berechnen', 'cmd_release=Antrag freigeben', 'cmd_contract_status=Status abrufen', 'cmd_issue_contracts=Vertrag erstellen', 'cmd_archive=Archivieren', 'cmd_send_transfer_mail=&#xDC;bertragung senden', 'cmd_print=Drucken')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
