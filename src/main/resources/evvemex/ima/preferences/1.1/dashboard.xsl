<?xml version="1.0" encoding="UTF-8"?>
<!--
  The dashboard "Suche" (template "dashboard" of the application preferences, the first page once the
  sync is set up; Starting_page_view; classic mode shows it as "homePage"): fuml. The links to the
  pages (navigation-web, the saved views among them) and the records opened last, the customers
  (the tab bar's search field filters them) and the commands of the start.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="navigation-web.xsl"/>

  <xsl:param name="broker_count" select="0"/>

  <xsl:template match="/">
    <VBox title="Suche">
      <Label text="Suche" fontSize="18" fontWeight="bold"/>
      <Label text="{if (number($broker_count) gt 0) then concat('Vermittler: ', $broker_count) else 'Noch kein Vermittler angelegt.'}"/>
      <WebView light="true" minHeight="170">
        <div>
          <a href="action:cmd_popup?id=history">Zuletzt ge&#xF6;ffnet &#x25BE;</a> |
          <a href="action:cmd_open_current_broker">Vermittler</a> |
          <a href="action:cmd_preferences">Einstellungen</a> |
          <a href="action:cmd_ima_sync">Synchronisieren</a> |
          <a href="action:cmd_check_update">Nach Updates suchen</a>
          <xsl:call-template name="navigation"/>
        </div>
      </WebView>
      <HistoryActionList id="history"/>
      <ScrollBox>
        <Table id="table-search" sortBy="description">
          <FetchRequestDataProvider entity="Person,Company"/>
          <ColumnMetaData fieldName="description" path="description" caption="Kunde"/>
          <ColumnMetaData fieldName="Name" path="Name" caption="Name"/>
          <ColumnMetaData fieldName="Vorname" path="Vorname" caption="Vorname"/>
          <ColumnMetaData fieldName="Ort" path="Ort" caption="Ort"/>
          <ColumnMetaData fieldName="lastChange" path="lastChange" caption="Ge&#xE4;ndert"/>
        </Table>
      </ScrollBox>
      <ActionList id="dashboard-actions">
        <Action command="cmd_new" name="Neue Person" config="evvemex/ima/person/1.2/config.xml"/>
        <Action command="cmd_new" name="Neue Firma" config="evvemex/ima/company/1.1/config.xml"/>
      </ActionList>
    </VBox>
  </xsl:template>

</xsl:stylesheet>
