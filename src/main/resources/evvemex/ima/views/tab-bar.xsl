<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tab bar of the main window as fuml (Managed_window, ima.ui.tabs.web=false): one toggle button a
  view of the page, the active one selected (parameters as for tab-bar-web.xsl).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:param name="view_ids" select="()"/>
  <xsl:param name="view_names" select="()"/>
  <xsl:param name="customer_names" select="()"/>
  <xsl:param name="view_id" select="''"/>

  <xsl:template match="/">
    <HBox id="tab-bar">
      <xsl:for-each select="$view_ids">
        <xsl:variable name="i" select="position()"/>
        <xsl:variable name="customer" select="string($customer_names[$i])"/>
        <ToggleButton text="{string($view_names[$i])}{if ($customer != '') then concat(' &#x2013; ', $customer) else ''}"
                      selected="{string(.) = string($view_id)}"/>
      </xsl:for-each>
      <Filler/>
    </HBox>
  </xsl:template>

</xsl:stylesheet>
