<?xml version="1.0" encoding="UTF-8"?>
<!--
  The request for deep links into a partner's portal (Inex_message_handler.get_deeplinks_request_string),
  made from the document it is asked for (a customer, contract, archive document):
  <Request><ConsumerID/><Host/><OverviewID/><CustomerID/><ClassID/><SupplierID/><TemplateID/>
  <Vorgangsnummer only=".."/><Document>base64 of the archived file</Document><Data>data_xml</Data>
  <Customer>the customer's data</Customer></Request>
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="consumer_id" select="'IMA'"/>
    <xsl:param name="host_param" select="''"/>
    <xsl:param name="overview_id_param" select="''"/>
    <xsl:param name="customer_id_param" select="''"/>
    <xsl:param name="class_id_param" select="''"/>
    <xsl:param name="supplier_id_param" select="''"/>
    <xsl:param name="template_id_param" select="''"/>
    <xsl:param name="vorgangsnummer" select="''"/>
    <xsl:param name="only_vorgangsnummer" select="false()"/>
    <xsl:param name="doc_base64" select="''"/>
    <xsl:param name="data_xml_param" select="()"/>

    <xsl:template match="/">
        <xsl:variable name="customer_id" select="($customer_id_param[. != ''], /*/References/Reference[@relation = 'Kunde']/@id)[1]"/>
        <xsl:variable name="customer" select="if (starts-with($customer_id, '/db/') and doc-available($customer_id)) then document(string($customer_id))/* else if (local-name(/*) = ('Person', 'Company')) then /* else ()"/>
        <Request>
            <ConsumerID><xsl:value-of select="$consumer_id"/></ConsumerID>
            <Host><xsl:value-of select="$host_param"/></Host>
            <OverviewID><xsl:value-of select="$overview_id_param"/></OverviewID>
            <CustomerID><xsl:value-of select="($customer/@id, $customer_id)[1]"/></CustomerID>
            <ClassID><xsl:value-of select="$class_id_param"/></ClassID>
            <SupplierID><xsl:value-of select="$supplier_id_param"/></SupplierID>
            <TemplateID><xsl:value-of select="$template_id_param"/></TemplateID>
            <Vorgangsnummer only="{$only_vorgangsnummer}"><xsl:value-of select="$vorgangsnummer"/></Vorgangsnummer>
            <xsl:if test="$doc_base64 != ''"><Document><xsl:value-of select="$doc_base64"/></Document></xsl:if>
            <xsl:if test="exists($data_xml_param)"><Data><xsl:copy-of select="$data_xml_param"/></Data></xsl:if>
            <xsl:if test="$customer">
                <Customer>
                    <xsl:copy-of select="$customer/*[not(*)][normalize-space()][not(local-name() = 'Temp')]"/>
                </Customer>
            </xsl:if>
        </Request>
    </xsl:template>
</xsl:stylesheet>
