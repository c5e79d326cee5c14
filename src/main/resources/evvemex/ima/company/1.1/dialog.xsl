<?xml version="1.0" encoding="UTF-8"?>
<!-- the Company view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <!-- the broker's KIMA licence (IMA_managed_document.ima_sync_parameters): the customer's devices -->
    <xsl:param name="has_kima_permission" select="false()"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Zusatz'"/><xsl:with-param name="caption" select="'Zusatz'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Rechtsform'"/><xsl:with-param name="caption" select="'Rechtsform'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Branche'"/><xsl:with-param name="caption" select="'Branche'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Strasse'"/><xsl:with-param name="caption" select="'Stra&#xDF;e'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Hausnummer'"/><xsl:with-param name="caption" select="'Nr.'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Adresszusatz'"/><xsl:with-param name="caption" select="'Adresszusatz'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'PLZ'"/><xsl:with-param name="caption" select="'PLZ'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Ort'"/><xsl:with-param name="caption" select="'Ort'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Bundesland'"/><xsl:with-param name="caption" select="'Bundesland'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Land'"/><xsl:with-param name="caption" select="'Land'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Telefon-Buero'"/><xsl:with-param name="caption" select="'Telefon'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Handy'"/><xsl:with-param name="caption" select="'Mobil'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Fax'"/><xsl:with-param name="caption" select="'Fax'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Email'"/><xsl:with-param name="caption" select="'Email'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'WWW'"/><xsl:with-param name="caption" select="'Internet'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Nummer'"/><xsl:with-param name="caption" select="'Nummer'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="caption" select="'Status'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                </Level>
                <Level name="Vertraege" caption="Vertr&#xE4;ge">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Vertraege'"/><xsl:with-param name="columns" select="('Nummer=Nummer', 'VSNR=VSNR', 'Status=Status', 'Beginn=Beginn')"/><xsl:with-param name="entity" select="'Contract'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
                <Level name="Schaeden" caption="Sch&#xE4;den">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Schaeden'"/><xsl:with-param name="columns" select="('Nummer=Nummer', 'Datum=Datum', 'Status=Status')"/><xsl:with-param name="entity" select="'Damage'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
                <Level name="Beratungen" caption="Beratungen">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Beratungen'"/><xsl:with-param name="columns" select="('Titel=Titel', 'Datum=Datum', 'Anlass=Anlass')"/><xsl:with-param name="entity" select="'Note'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
                <Level name="Notizen" caption="Notizen">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Notizen'"/><xsl:with-param name="columns" select="('Titel=Titel', 'Datum=Datum', 'Notiz=Notiz')"/><xsl:with-param name="entity" select="'Memo'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
                <Level name="Briefe" caption="Briefe">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Briefe'"/><xsl:with-param name="columns" select="('Betreff=Betreff', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Letter'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
                <Level name="Wiedervorlagen" caption="Wiedervorlagen">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Wiedervorlagen'"/><xsl:with-param name="columns" select="('Betreff=Betreff', 'Wiedervorlage=Wiedervorlage', 'Status=Status')"/><xsl:with-param name="entity" select="'FollowUp'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
                <Level name="Eigentum" caption="Eigentum">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Eigentum'"/><xsl:with-param name="columns" select="('Nummer=Nummer', 'Bezeichnung=Bezeichnung', 'Kennzeichen=Kennzeichen')"/><xsl:with-param name="entity" select="'Asset'"/><xsl:with-param name="foreign" select="'Eigentuemer'"/></xsl:call-template>
                </Level>
                <Level name="archive" caption="Archiv">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Archiv'"/><xsl:with-param name="columns" select="('Name=Name', 'FileType=FileType', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Document'"/><xsl:with-param name="foreign" select="'Kunde'"/></xsl:call-template>
                </Level>
            </Wizard>
            <xsl:if test="string($has_kima_permission) = 'true'"><xsl:call-template name="kima_devices"/></xsl:if>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_print=Drucken', if (string($has_kima_permission) = 'true') then ('cmd_kima_new=KIMA-Ger&#xE4;t anmelden', 'cmd_kima_send=An KIMA senden') else ())"/>
                <xsl:with-param name="links" select="(concat('action:cmd_swap_customer_type?source_id=', encode-for-uri(@id), '=In Person umwandeln'), concat('action:cmd_exchange?target=msc&amp;source=', encode-for-uri(@id), '=An MSC &#xFC;bertragen'), concat('action:cmd_exchange?target=evo&amp;source=', encode-for-uri(@id), '=An EVO &#xFC;bertragen'), concat('action:cmd_new_transfer?relation=Vertraege&amp;parent=', encode-for-uri(@id), '=Bestands&#xFC;bertragung'))"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
