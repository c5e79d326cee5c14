<?xml version="1.0" encoding="UTF-8"?>
<!--
  The update dialog (template "update-dialog2" of the application preferences,
  IMA_app_advisor.show_update_dialog, shown once an update check found a new program version or
  new provider and tariff data): fuml. The program version is installed by the update wizard
  (cmd_updater), the data are loaded by cmd_get_fixtures.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:param name="software_updates_available" select="false()"/>
  <xsl:param name="manual_download_needed" select="false()"/>
  <xsl:param name="upcoming_fixtures_available" select="false()"/>

  <xsl:template match="/">
    <GridPanel title="Update">
      <Label text="Updates" font="bold 16"/>
      <xsl:if test="string($software_updates_available) = 'true'">
        <Label text="Eine neue Programmversion steht bereit."/>
        <xsl:if test="string($manual_download_needed) = 'true'">
          <Label text="Sie wird von Hand heruntergeladen und dann als Datei gew&#xE4;hlt."/>
        </xsl:if>
        <ButtonPanel>
          <Button text="Programm aktualisieren&#x2026;" command="cmd_updater"/>
        </ButtonPanel>
      </xsl:if>
      <xsl:if test="string($upcoming_fixtures_available) = 'true'">
        <Label text="Neue Anbieter- und Tarifdaten stehen bereit."/>
        <ButtonPanel>
          <Button text="Daten laden" command="cmd_get_fixtures"/>
        </ButtonPanel>
      </xsl:if>
      <Filler/>
      <ButtonPanel>
        <Button text="Schlie&#xDF;en" command="cmd_cancel"/>
      </ButtonPanel>
    </GridPanel>
  </xsl:template>

</xsl:stylesheet>
