<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tab bar of the main window as fuml (Managed_window, ima.ui.tabs.web=false): the tabs, the search
  field and the active view's commands of tab-bar-web.xsl (same parameters) in a text pane, whose
  "action:" links and form run their commands (Hyperlink_visit_listener); the window runs cmd_filter
  and cmd_popup itself.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="tab-bar-web.xsl"/>

  <xsl:template match="/">
    <TextPane id="tab-bar" contentType="text/html">
      <xsl:apply-imports/>
    </TextPane>
  </xsl:template>

</xsl:stylesheet>
