<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns actions.xml into the action definitions that the action manager loads
  (IMA_app_advisor.load_actions): entries marked dev="true" stay only with the development
  permission; the marks themselves are dropped.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:param name="has_development_permission" select="false()"/>

  <xsl:template match="@* | node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[@dev = 'true'][not(string($has_development_permission) = 'true')]"/>

  <xsl:template match="@dev"/>

</xsl:stylesheet>
