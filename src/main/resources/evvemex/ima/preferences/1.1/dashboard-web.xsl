<?xml version="1.0" encoding="UTF-8"?>
<!-- The dashboard as HTML (template "dashboard-web" of the application preferences; the web engine's
     /dashboard and /dashboard/level/..., Dashboard_web_controller): the navigation to the pages and the
     commands of the dashboard. current_level: the part of the dashboard asked for. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="navigation-web.xsl"/>
    <xsl:param name="current_level" select="''"/>
    <xsl:param name="broker_count" select="0"/>

    <xsl:template match="/">
        <html>
            <head><meta charset="utf-8"/><title>Suche</title></head>
            <body>
                <h2>Suche</h2>
                <p><xsl:value-of select="if (number($broker_count) gt 0) then concat('Vermittler: ', $broker_count) else 'Noch kein Vermittler angelegt.'"/></p>
                <xsl:call-template name="navigation"/>
                <p>
                    <a href="action:cmd_open_current_broker">Vermittler</a> |
                    <a href="action:cmd_preferences">Einstellungen</a> |
                    <a href="action:cmd_ima_sync">Synchronisieren</a>
                </p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
