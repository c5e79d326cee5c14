<?xml version="1.0" encoding="UTF-8"?>
<!-- the INEX depots view (fuml): when the depots were last fetched, and its commands as links
     (Hyperlink_visit_listener runs "action:" links with their parameters) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="depot_last_sync_timestamp" select="''"/>
    <xsl:template match="/*">
        <xsl:variable name="view" select="encode-for-uri(@id)"/>
        <VBox>
            <Label text="INEX: Depots, &#xDC;bertragungen und Maklerpost" font="bold 16"/>
            <Label id="last-sync" text="{if (normalize-space($depot_last_sync_timestamp)) then concat('Zuletzt abgerufen: ', $depot_last_sync_timestamp) else 'Noch nicht abgerufen'}"/>
            <TextPane id="inex-commands" contentType="text/html" editable="false">
                <html><body>
                    <p><a href="action:cmd_inex_get_all?use_last_timestamp=yes&amp;main_view_id={$view}">Neue Depots und &#xDC;bertragungen abrufen</a></p>
                    <p><a href="action:cmd_inex_get_all?use_last_timestamp=no&amp;main_view_id={$view}">Alle Depots und &#xDC;bertragungen abrufen</a></p>
                    <p><a href="action:cmd_assign_inex_mails">Maklerpost zuordnen</a></p>
                    <p><a href="action:cmd_archive_inex_mails">Zugeordnete Maklerpost archivieren</a></p>
                </body></html>
            </TextPane>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
