<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Contract records: description from Nummer, VSNR (without them its Name, else what it
     is, Antrag, Anfrage or Vertrag, and its Beginn); required fields: Beginn; the customer's newest power of
     attorney (Contract.maklervollmacht(), parameter maklervollmacht) in Maklervollmacht, which the transfer
     mail attaches (Contract_ui_node, cmd_send_transfer_mail); the Temp/Hash the online calculation marks; the
     elements the fields of its view (dialog.xsl) and of the transfer view (transfer.xsl) are bound to -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:param name="maklervollmacht" select="()"/>
    <xsl:template match="/*" mode="description">
        <xsl:variable name="kind" select="if (Status = 'antrag') then 'Antrag' else if (Status = 'anfrage') then 'Anfrage' else 'Vertrag'"/>
        <xsl:value-of select="(string-join((Nummer, VSNR)[normalize-space()], ' ')[normalize-space()], Name[normalize-space()], string-join(($kind, Beginn[normalize-space()]), ' '))[1]"/>
    </xsl:template>
    <!-- a new contract (one made on a customer's Vertraege level) is an application, as the web side makes one -->
    <xsl:template match="/*[not(normalize-space(Status))]">
        <xsl:variable name="record"><xsl:copy><xsl:copy-of select="@*, node() except Status"/><Status>antrag</Status></xsl:copy></xsl:variable>
        <xsl:apply-templates select="$record/*"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Beginn'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Seal'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Zustand'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Maklervollmacht'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Temp'"/></xsl:call-template>
        <xsl:sequence select="('VSNR', 'Uebertragung', 'Betreuung', 'Vermittlung', 'Zahlungsweise', 'Nummer', 'Datum', 'Vertragsablauf', 'Beitrag',
            'Geschaeft', 'Antragsart', 'Policiert', 'Kuendigung', 'KuendigungDurch', 'Comment', 'Name', 'Gekuendigt', 'Maklervertrag')"/>
    </xsl:template>
    <xsl:template match="/*/Temp">
        <Temp><xsl:copy-of select="@*, node()"/><xsl:if test="not(Hash)"><Hash/></xsl:if></Temp>
    </xsl:template>
    <xsl:template match="/*/Maklervollmacht">
        <xsl:variable name="newest" as="xs:string*" xmlns:xs="http://www.w3.org/2001/XMLSchema">
            <xsl:for-each select="$maklervollmacht">
                <xsl:sort select="Datum" order="descending"/>
                <xsl:sequence select="string(@id)"/>
            </xsl:for-each>
        </xsl:variable>
        <Maklervollmacht><xsl:value-of select="($newest, .)[normalize-space()][1]"/></Maklervollmacht>
    </xsl:template>
</xsl:stylesheet>
