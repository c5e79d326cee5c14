<?xml version="1.0" encoding="UTF-8"?>
<!--
  The welcome page (template "ima-sync-welcome" of the sync preferences): the first page while the
  sync is not set up (Starting_page_view). fuml; its buttons run registered commands.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="/">
    <GridPanel title="Willkommen">
      <Label text="Willkommen" font="bold 18"/>
      <Label text="Ihre Daten werden auf diesem Rechner gehalten. Mit der Synchronisation gleichen Sie sie mit dem Server ab."/>
      <Separator/>
      <ButtonPanel>
        <Button text="Synchronisation einrichten" command="cmd_ima_sync_preferences"/>
        <Button text="Lizenz" command="cmd_license"/>
        <Button text="Einstellungen" command="cmd_preferences"/>
      </ButtonPanel>
      <Filler/>
    </GridPanel>
  </xsl:template>

</xsl:stylesheet>
