<?xml version="1.0" encoding="UTF-8"?>
<!--
  The dashboard (template "dashboard" of the application preferences, the first page once the
  sync is set up; Starting_page_view): fuml. Its buttons run registered commands.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:param name="broker_count" select="0"/>

  <xsl:template match="/">
    <GridPanel title="&#xDC;bersicht">
      <Label text="&#xDC;bersicht" font="bold 18"/>
      <Label text="{if (number($broker_count) gt 0) then concat('Vermittler: ', $broker_count) else 'Noch kein Vermittler angelegt.'}"/>
      <Separator/>
      <ButtonPanel>
        <Button text="Vermittler" command="cmd_open_current_broker"/>
        <Button text="Einstellungen" command="cmd_preferences"/>
        <Button text="Synchronisieren" command="cmd_ima_sync"/>
        <Button text="Nach Updates suchen" command="cmd_check_update"/>
      </ButtonPanel>
      <Filler/>
    </GridPanel>
  </xsl:template>

</xsl:stylesheet>
