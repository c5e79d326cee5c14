<?xml version="1.0" encoding="UTF-8"?>
<!-- The about box (template "dialog" of evvemex/ima/info; IMA_app_advisor.about): fuml. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <!-- the version as number (IMA_app_advisor.on_startup: Version.number()) -->
  <xsl:param name="version" select="''"/>

  <xsl:template match="/">
    <GridPanel title="&#xDC;ber" minWidth="420" minHeight="160">
      <Label text="ima" font="bold 18"/>
      <Label text="Die Anwendung f&#xFC;r Versicherungsvermittler: Kunden, Vertr&#xE4;ge, Sch&#xE4;den, Post, Abgleich."/>
      <Label text="Version {$version}"/>
      <ButtonPanel>
        <Button text="OK" command="cmd_ok"/>
      </ButtonPanel>
    </GridPanel>
  </xsl:template>

</xsl:stylesheet>
