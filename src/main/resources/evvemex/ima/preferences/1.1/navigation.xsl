<?xml version="1.0" encoding="UTF-8"?>
<!-- The navigation as a view of the main window (template "navigation" of the application preferences,
     fuml; Managed_window keeps it in the tab bar): the links of navigation-web in the browser. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="navigation-web.xsl"/>

    <xsl:template match="/">
        <VBox title="Navigation">
            <WebView light="true" minHeight="110"><div><xsl:call-template name="navigation"/></div></WebView>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
