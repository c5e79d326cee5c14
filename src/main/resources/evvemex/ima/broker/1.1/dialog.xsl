<?xml version="1.0" encoding="UTF-8"?>
<!-- the Broker view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Firma'"/><xsl:with-param name="caption" select="'Firma'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Anrede'"/><xsl:with-param name="caption" select="'Anrede'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Titel'"/><xsl:with-param name="caption" select="'Titel'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Vorname'"/><xsl:with-param name="caption" select="'Vorname'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Strasse'"/><xsl:with-param name="caption" select="'Stra&#xDF;e'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Hausnummer'"/><xsl:with-param name="caption" select="'Nr.'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Adresszusatz'"/><xsl:with-param name="caption" select="'Adresszusatz'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'PLZ'"/><xsl:with-param name="caption" select="'PLZ'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Ort'"/><xsl:with-param name="caption" select="'Ort'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Bundesland'"/><xsl:with-param name="caption" select="'Bundesland'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Land'"/><xsl:with-param name="caption" select="'Land'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Telefon'"/><xsl:with-param name="caption" select="'Telefon'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Mobil'"/><xsl:with-param name="caption" select="'Mobil'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Fax'"/><xsl:with-param name="caption" select="'Fax'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Email'"/><xsl:with-param name="caption" select="'Email'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Internet'"/><xsl:with-param name="caption" select="'Internet'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'INVERS_vmnr'"/><xsl:with-param name="caption" select="'INVERS_vmnr'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Registernummer'"/><xsl:with-param name="caption" select="'Registernummer'"/></xsl:call-template>
                    </GridPanel>
                </Level>
                <Level name="Kunden" caption="Kunden">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Kunden'"/><xsl:with-param name="columns" select="('Name=Name', 'Ort=Ort')"/></xsl:call-template>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_print=Drucken')"/>
                <!-- the sitemap's brokers page (behind the licence) offers the same -->
                <xsl:with-param name="links" select="('action:cmd_new?config=evvemex/ima/broker/1.1/config.xml=Neuer Vermittler')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
