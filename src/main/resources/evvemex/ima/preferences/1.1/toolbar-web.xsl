<?xml version="1.0" encoding="UTF-8"?>
<!-- The tool bar as HTML (template "toolbar-web" of the application preferences; the web engine's
     /dashboard/toolbar/{mode}, Dashboard_web_controller): the commands of the main window. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="mode" select="''"/>

    <xsl:template match="/">
        <div class="toolbar" data-mode="{$mode}">
            <a href="action:cmd_show_view?id=dashboard">Suche</a> |
            <a href="action:cmd_show_view?id=customerPage">Kunden</a> |
            <a href="action:cmd_show_view?id=inboxPage">Post</a> |
            <a href="action:cmd_preferences">Einstellungen</a> |
            <a href="action:cmd_ima_sync">Synchronisieren</a>
        </div>
    </xsl:template>
</xsl:stylesheet>
