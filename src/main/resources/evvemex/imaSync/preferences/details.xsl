<?xml version="1.0" encoding="UTF-8"?>
<!--
  The settings of the sync (template "details" of the sync preferences, ImaSyncPreferencesAction):
  fuml. The login, sync key and interval (IMA_sync_preferences), the counters of the last sync
  (the imaSync* parameters of IMA_sync_preferences.on_pre_transform, the table ImaSyncCounters) and
  the sync commands.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:param name="is_activated" select="false()"/>
  <xsl:param name="imaDeviceId" select="''"/>
  <xsl:param name="imaSyncAnchor" select="''"/>
  <xsl:param name="imaSyncLicenseCount" select="''"/>
  <xsl:param name="imaSyncLicenseKIMA" select="''"/>
  <xsl:param name="imaSyncLicenseINEX" select="''"/>
  <xsl:param name="imaSyncPreferredSyncMode" select="''"/>
  <xsl:param name="imaSyncClientItemTotalCount" select="''"/>
  <xsl:param name="imaSyncRemoteItemTotalCount" select="''"/>
  <xsl:param name="imaSyncClientItemReplaceCount" select="''"/>
  <xsl:param name="imaSyncRemoteItemDeleteCount" select="''"/>
  <xsl:param name="imaSyncConflictCount" select="''"/>
  <xsl:param name="imaSyncLogCount" select="''"/>
  <xsl:param name="imaSyncReport_requestedSyncMode" select="''"/>
  <xsl:param name="imaSyncReport_alertedSyncMode" select="''"/>
  <xsl:param name="imaSyncReport_start" select="''"/>
  <xsl:param name="imaSyncReport_end" select="''"/>
  <xsl:param name="imaSyncReport_sessionTimeInMillis" select="''"/>
  <xsl:param name="imaSyncReport_errorOccured" select="false()"/>
  <xsl:param name="imaSyncReport_errorMsg" select="''"/>

  <xsl:template name="text">
    <xsl:param name="name"/>
    <xsl:param name="caption"/>
    <Label text="{$caption}"/>
    <TextField id="field-{$name}" path="/*/Invedaweb/{$name}"><xsl:value-of select="/*/Invedaweb/*[local-name() = $name]"/></TextField>
  </xsl:template>

  <xsl:template name="value">
    <xsl:param name="caption"/>
    <xsl:param name="value"/>
    <Label text="{$caption}"/>
    <Label text="{$value}"/>
  </xsl:template>

  <xsl:template match="/*">
    <VBox title="Synchronisation">
      <Label text="Synchronisation" font="bold 18"/>
      <Label text="{if ($is_activated) then 'Die Synchronisation ist eingerichtet.' else 'Melden Sie sich mit Ihrem Zugang zum Synchronisationsserver an.'}"/>
      <GridPanel>
        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
        <xsl:call-template name="text"><xsl:with-param name="name" select="'User'"/><xsl:with-param name="caption" select="'Benutzer'"/></xsl:call-template>
        <Label text="Passwort"/>
        <PasswordField id="field-Password" path="/*/Invedaweb/Password"/>
        <xsl:call-template name="text"><xsl:with-param name="name" select="'SyncKey'"/><xsl:with-param name="caption" select="'Sync-Schl&#xFC;ssel'"/></xsl:call-template>
        <Label text="Abgleich"/>
        <ComboBox id="field-SyncInterval" path="/*/Invedaweb/SyncInterval">
          <Item name="5_min">alle 5 Minuten</Item>
          <Item name="quarter-hour">viertelst&#xFC;ndlich</Item>
          <Item name="half-hourly">halbst&#xFC;ndlich</Item>
          <Item name="hourly">st&#xFC;ndlich</Item>
          <Item name="custom">eigener Abstand</Item>
        </ComboBox>
        <xsl:if test="/*/Invedaweb/SyncInterval = 'custom'">
          <xsl:call-template name="text"><xsl:with-param name="name" select="'CustomSyncInterval'"/><xsl:with-param name="caption" select="'Abstand (Minuten)'"/></xsl:call-template>
        </xsl:if>
        <Label text=""/>
        <CheckBox id="field-Sync" path="/*/Invedaweb/Sync" text="Synchronisation aktiv" selected="{/*/Invedaweb/Sync = 'yes'}">Synchronisation aktiv</CheckBox>
        <Label text=""/>
        <CheckBox id="field-SkipSyncWelcome" path="/*/Invedaweb/SkipSyncWelcome" text="Willkommensseite nicht mehr zeigen" selected="{/*/Invedaweb/SkipSyncWelcome = 'yes'}">Willkommensseite nicht mehr zeigen</CheckBox>
      </GridPanel>
      <ButtonPanel>
        <Button text="Speichern" command="cmd_save"/>
        <Button text="Einrichten" command="cmd_ima_sync_init"/>
        <Button text="Jetzt synchronisieren" command="cmd_ima_sync"/>
        <Button text="Korrektur-Abgleich" command="cmd_ima_correction_sync"/>
        <Button text="Alle lokalen Daten l&#xF6;schen" command="cmd_ima_sync_refresh_from_server"/>
      </ButtonPanel>
      <xsl:if test="/*/Invedaweb/Sync = 'yes'">
        <Separator/>
        <GridPanel>
          <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Ger&#xE4;t'"/><xsl:with-param name="value" select="$imaDeviceId"/></xsl:call-template>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Letzter Abgleich'"/><xsl:with-param name="value" select="concat($imaSyncReport_start, ' (', $imaSyncReport_alertedSyncMode, ')')"/></xsl:call-template>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Datens&#xE4;tze lokal / Server'"/><xsl:with-param name="value" select="concat($imaSyncClientItemTotalCount, ' / ', $imaSyncRemoteItemTotalCount)"/></xsl:call-template>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Ge&#xE4;ndert / gel&#xF6;scht'"/><xsl:with-param name="value" select="concat($imaSyncClientItemReplaceCount, ' / ', $imaSyncRemoteItemDeleteCount)"/></xsl:call-template>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Konflikte'"/><xsl:with-param name="value" select="$imaSyncConflictCount"/></xsl:call-template>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Ausstehende &#xC4;nderungen'"/><xsl:with-param name="value" select="$imaSyncLogCount"/></xsl:call-template>
          <xsl:call-template name="value"><xsl:with-param name="caption" select="'Lizenzen (IMA / KIMA / INEX)'"/><xsl:with-param name="value" select="concat($imaSyncLicenseCount, ' / ', $imaSyncLicenseKIMA, ' / ', $imaSyncLicenseINEX)"/></xsl:call-template>
          <xsl:if test="$imaSyncReport_errorOccured">
            <xsl:call-template name="value"><xsl:with-param name="caption" select="'Fehler'"/><xsl:with-param name="value" select="$imaSyncReport_errorMsg"/></xsl:call-template>
          </xsl:if>
        </GridPanel>
        <xsl:if test="number($imaSyncConflictCount) gt 0">
          <Label text="Konflikte (zum L&#xF6;sen doppelklicken)"/>
          <Table id="ima-sync-conflicts">
            <FetchRequestDataProvider entity="Conflict"/>
            <ColumnMetaData fieldName="description" caption="Konflikt"/>
          </Table>
        </xsl:if>
        <Table id="ima-sync-counters">
          <ImaSyncCounters/>
          <ColumnMetaData fieldName="entity_name" caption="Daten"/>
          <ColumnMetaData fieldName="local" caption="Lokal"/>
          <ColumnMetaData fieldName="remote" caption="Server"/>
          <ColumnMetaData fieldName="difference" caption="Differenz"/>
        </Table>
      </xsl:if>
      <Filler/>
    </VBox>
  </xsl:template>

</xsl:stylesheet>
