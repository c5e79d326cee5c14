<?xml version="1.0" encoding="UTF-8"?>
<!-- The about box (template "dialog" of evvemex/ima/info; IMA_app_advisor.about): fuml. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <!-- the version as number (IMA_app_advisor.on_startup: Version.number()) -->
  <xsl:param name="version" select="''"/>
  <!-- the packed number of galteza.core.Version: major, minor, maintenance in the top bytes, the update
       number in the low 40 bits -->
  <xsl:variable name="version_text" xmlns:xs="http://www.w3.org/2001/XMLSchema"
      select="if (string($version) castable as xs:integer)
              then string-join((string(xs:integer($version) idiv 72057594037927936),
                                string((xs:integer($version) idiv 281474976710656) mod 256),
                                string((xs:integer($version) idiv 1099511627776) mod 256),
                                string(xs:integer($version) mod 1099511627776)), '.')
              else string($version)"/>

  <xsl:template match="/">
    <GridPanel title="&#xDC;ber" minWidth="420" minHeight="160">
      <Label text="ima" font="bold 18"/>
      <Label text="Die Anwendung f&#xFC;r Versicherungsvermittler: Kunden, Vertr&#xE4;ge, Sch&#xE4;den, Post, Abgleich."/>
      <Label text="Version {$version_text}"/>
      <ButtonPanel>
        <Button text="OK" command="cmd_ok"/>
      </ButtonPanel>
    </GridPanel>
  </xsl:template>

</xsl:stylesheet>
