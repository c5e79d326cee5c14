<?xml version="1.0" encoding="UTF-8"?>
<!--
  The model transform of the application configuration: a configuration without a sitemap gets the
  default one. Each Level is a page of the main window (ima.app.PageAndViewConfigurer): id (the page's
  bean, cmd_show_view id=..), name (its tab), config (the configuration of its records). Its children
  are the page's table as mainWindow.xsl builds it: the data provider (FetchRequestDataProvider with
  the entities or configurations (a configuration's page follows the stores of its records), their
  predicates narrowing them to one configuration, or one of the models of
  ima.ui.IMA_markup_grammer), the columns
  (ColumnMetaData: fieldName = a field of the record, or description, lastChange, type) and the
  page's commands (Action; further attributes are the command's parameters); a level without
  columns shows its other content instead (the saved views in the browser).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:variable name="changed"><ColumnMetaData fieldName="lastChange" caption="Ge&#xE4;ndert"/></xsl:variable>

    <xsl:variable name="sitemap">
        <Sitemap>
            <Level id="customerPage" name="Kunden" config="evvemex/ima/person/1.2/config.xml">
                <FetchRequestDataProvider entity="Person,Company"/>
                <ColumnMetaData fieldName="description" caption="Kunde"/>
                <ColumnMetaData fieldName="Name" caption="Name"/>
                <ColumnMetaData fieldName="Vorname" caption="Vorname"/>
                <ColumnMetaData fieldName="Ort" caption="Ort"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue Person" config="evvemex/ima/person/1.2/config.xml"/>
                <Action command="cmd_new" name="Neue Firma" config="evvemex/ima/company/1.1/config.xml"/>
            </Level>
            <Level id="contractPage" name="Vertr&#xE4;ge" config="evvemex/ima/contract/1.1/config.xml">
                <FetchRequestDataProvider entity="Contract"/>
                <ColumnMetaData fieldName="description" caption="Vertrag"/>
                <ColumnMetaData fieldName="type" caption="Art"/>
                <ColumnMetaData fieldName="Status" caption="Status"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neuer Vertrag" config="evvemex/ima/contract/1.1/config.xml"/>
            </Level>
            <Level id="damagePage" name="Sch&#xE4;den" config="evvemex/ima/damage/1.1/config.xml">
                <FetchRequestDataProvider entity="Damage"/>
                <ColumnMetaData fieldName="description" caption="Schaden"/>
                <ColumnMetaData fieldName="Datum" caption="Datum"/>
                <ColumnMetaData fieldName="Status" caption="Status"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neuer Schaden" config="evvemex/ima/damage/1.1/config.xml"/>
            </Level>
            <Level id="notePage" name="Notizen und Beratungen" config="evvemex/ima/note/1.1/config.xml">
                <FetchRequestDataProvider entity="Memo,Note"/>
                <ColumnMetaData fieldName="description" caption="Titel"/>
                <ColumnMetaData fieldName="type" caption="Art"/>
                <ColumnMetaData fieldName="Datum" caption="Datum"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue Notiz" config="evvemex/ima/note/1.1/config.xml"/>
                <Action command="cmd_new" name="Neue Beratung" config="evvemex/ima/note/beratung/sparte/1.1/config.xml"/>
            </Level>
            <Level id="followupPage" name="Wiedervorlagen" config="evvemex/ima/followup/1.2/config.xml">
                <FetchRequestDataProvider entity="FollowUp"/>
                <ColumnMetaData fieldName="description" caption="Betreff"/>
                <ColumnMetaData fieldName="Wiedervorlage" caption="Wiedervorlage"/>
                <ColumnMetaData fieldName="Status" caption="Status"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue Wiedervorlage" config="evvemex/ima/followup/1.2/config.xml"/>
            </Level>
            <Level id="inboxPage" name="Posteingang" config="evvemex/ima/mail/incoming/1.1/config.xml">
                <FetchRequestDataProvider entity="evvemex/ima/mail/incoming/1.1/config.xml,evvemex/ima/mail/incoming/inex/1.1/config.xml">
                    <predicates op="or">
                        <predicate fieldName="config" op="eq">evvemex/ima/mail/incoming/1.1/config.xml</predicate>
                        <predicate fieldName="config" op="eq">evvemex/ima/mail/incoming/inex/1.1/config.xml</predicate>
                    </predicates>
                </FetchRequestDataProvider>
                <ColumnMetaData fieldName="description" caption="Betreff"/>
                <ColumnMetaData fieldName="Sender" caption="Absender"/>
                <ColumnMetaData fieldName="Gelesen" caption="Gelesen"/>
                <xsl:copy-of select="$changed"/>
            </Level>
            <Level id="outboxPage" name="Postausgang" config="evvemex/ima/mail/outgoing/1.1/config.xml">
                <FetchRequestDataProvider entity="evvemex/ima/mail/outgoing/1.1/config.xml"><predicate fieldName="config" op="eq">evvemex/ima/mail/outgoing/1.1/config.xml</predicate></FetchRequestDataProvider>
                <ColumnMetaData fieldName="description" caption="Betreff"/>
                <ColumnMetaData fieldName="Receiver" caption="Empf&#xE4;nger"/>
                <ColumnMetaData fieldName="State" caption="Status"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue E-Mail" config="evvemex/ima/mail/outgoing/1.1/config.xml"/>
            </Level>
            <Level id="bulkmailPage" name="Serienmails" config="evvemex/ima/mail/bulk/1.1/config.xml">
                <FetchRequestDataProvider entity="Bulk"/>
                <ColumnMetaData fieldName="description" caption="Serienmail"/>
                <ColumnMetaData fieldName="Template" caption="Vorlage"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue Serienmail" config="evvemex/ima/mail/bulk/1.1/config.xml"/>
            </Level>
            <Level id="templatePage" name="Vorlagen" config="evvemex/ima/template/mail/1.1/config.xml">
                <FetchRequestDataProvider entity="Template"/>
                <ColumnMetaData fieldName="description" caption="Vorlage"/>
                <ColumnMetaData fieldName="Subject" caption="Betreff"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue E-Mail-Vorlage" config="evvemex/ima/template/mail/1.1/config.xml"/>
            </Level>
            <Level id="newsPage" name="Nachrichten" config="evvemex/ima/news/1.1/config.xml">
                <FetchRequestDataProvider entity="News"/>
                <ColumnMetaData fieldName="Title" caption="Titel"/>
                <ColumnMetaData fieldName="Source" caption="Quelle"/>
                <ColumnMetaData fieldName="Created" caption="Datum"/>
                <ColumnMetaData fieldName="Gelesen" caption="Gelesen"/>
            </Level>
            <Level id="productPage" name="Produkte" config="evvemex/ima/product/1.2/config.xml">
                <Products/>
                <ColumnMetaData fieldName="Name" caption="Produkt"/>
                <ColumnMetaData fieldName="From" caption="Von"/>
                <ColumnMetaData fieldName="To" caption="Bis"/>
                <Action command="cmd_new" name="Neues Produkt" config="evvemex/ima/product/1.2/config.xml"/>
            </Level>
            <Level id="supplierPage" name="Anbieter" config="evvemex/ima/supplier/1.1/config.xml">
                <Suppliers/>
                <ColumnMetaData fieldName="Name" caption="Anbieter"/>
                <ColumnMetaData fieldName="Kurzname" caption="Kurzname"/>
                <ColumnMetaData fieldName="Ort" caption="Ort"/>
                <Action command="cmd_new" name="Neuer Anbieter" config="evvemex/ima/supplier/1.1/config.xml"/>
            </Level>
            <Level id="brokerPage" name="Vermittler" config="evvemex/ima/broker/1.1/config.xml">
                <FetchRequestDataProvider entity="Broker"/>
                <ColumnMetaData fieldName="description" caption="Vermittler"/>
                <ColumnMetaData fieldName="Ort" caption="Ort"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neuer Vermittler" config="evvemex/ima/broker/1.1/config.xml"/>
            </Level>
            <Level id="documentPage" name="Archiv" config="evvemex/ima/document/1.1/config.xml">
                <FetchRequestDataProvider entity="Document"/>
                <ColumnMetaData fieldName="description" caption="Dokument"/>
                <ColumnMetaData fieldName="Typ" caption="Typ"/>
                <ColumnMetaData fieldName="Datum" caption="Datum"/>
                <xsl:copy-of select="$changed"/>
            </Level>
            <Level id="transferPage" name="INEX-&#xDC;bertragungen" config="evvemex/ima/mail/transfer/1.1/config.xml">
                <FetchRequestDataProvider entity="evvemex/ima/mail/transfer/1.1/config.xml"><predicate fieldName="config" op="eq">evvemex/ima/mail/transfer/1.1/config.xml</predicate></FetchRequestDataProvider>
                <ColumnMetaData fieldName="description" caption="&#xDC;bertragung"/>
                <ColumnMetaData fieldName="State" caption="Status"/>
                <xsl:copy-of select="$changed"/>
            </Level>
            <Level id="depotPage" name="Depots" config="evvemex/ima/transfer/depot/1.1/config.xml">
                <FetchRequestDataProvider entity="evvemex/ima/transfer/depot/1.1/config.xml,evvemex/ima/contract/depot/1.1/config.xml">
                    <predicates op="or">
                        <predicate fieldName="config" op="eq">evvemex/ima/transfer/depot/1.1/config.xml</predicate>
                        <predicate fieldName="config" op="eq">evvemex/ima/contract/depot/1.1/config.xml</predicate>
                    </predicates>
                </FetchRequestDataProvider>
                <ColumnMetaData fieldName="description" caption="Depot"/>
                <ColumnMetaData fieldName="Depotnummer" caption="Depotnummer"/>
                <ColumnMetaData fieldName="Status" caption="Status"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neue Depot&#xFC;bertragung" config="evvemex/ima/transfer/depot/1.1/config.xml"/>
                <Action command="cmd_new" name="INEX-Depots abrufen" config="evvemex/ima/transfer/depot/main/1.1/config.xml"/>
            </Level>
            <Level id="viewsPage" name="Ansichten" config="evvemex/ima/config/view/1.1/config.xml">
                <WebView light="true" minHeight="200" document="/db/ima/Config/view.xml" template="views"/>
            </Level>
            <Level id="conflictPage" name="Konflikte" config="evvemex/ima/conflict/1.1/config.xml">
                <FetchRequestDataProvider entity="Conflict"/>
                <ColumnMetaData fieldName="description" caption="Konflikt"/>
                <xsl:copy-of select="$changed"/>
            </Level>
            <Level id="deeplink_overview_page" name="Deep Link Imports" config="evvemex/ima/activity/1/config.xml">
                <FetchRequestDataProvider entity="Activity"/>
                <ColumnMetaData fieldName="description" caption="Import"/>
                <xsl:copy-of select="$changed"/>
            </Level>
            <Level id="testcases_page" name="Testf&#xE4;lle" config="evvemex/ima/testcase/1.1/config.xml">
                <ImaTestcases/>
                <ColumnMetaData fieldName="description" caption="Testfall"/>
                <ColumnMetaData fieldName="product" caption="Produkt"/>
                <xsl:copy-of select="$changed"/>
                <Action command="cmd_new" name="Neuer Testfall" config="evvemex/ima/testcase/1.1/config.xml"/>
            </Level>
            <Level id="testresults_page" name="Testresultate" config="evvemex/ima/testresult/1.1/config.xml">
                <ImaTestresults/>
                <ColumnMetaData fieldName="description" caption="Testergebnis"/>
                <ColumnMetaData fieldName="success" caption="Erfolgreich"/>
                <ColumnMetaData fieldName="failed" caption="Fehlgeschlagen"/>
                <xsl:copy-of select="$changed"/>
            </Level>
        </Sitemap>
    </xsl:variable>

    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@*|node()"/>
            <xsl:if test="not(Sitemap)"><xsl:copy-of select="$sitemap"/></xsl:if>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
