<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Contract records: description from EVBNummer (without one: eVB); required fields: none;
     the vehicle's cover (Deckung) and the broker who asks the eVB (Broker, the current broker's name and address), which
     the eVB request sends (EvbGetAction), filled while it has no Name; a new eVB is an application, as a new contract,
     which the request seals (Contract.archive); the elements its view's fields are bound to (as the Contract's check) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:param name="current_broker_id" select="''"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="(EVBNummer[normalize-space()], 'eVB')[1]"/>
    </xsl:template>
    <xsl:template match="/*[not(normalize-space(Status))]">
        <xsl:variable name="record"><xsl:copy><xsl:copy-of select="@*, node() except Status"/><Status>antrag</Status></xsl:copy></xsl:variable>
        <xsl:apply-templates select="$record/*"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'VSNR'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Seal'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Zustand'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBNummer'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBBegin'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBValidity'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBHint'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBError'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Deckung'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Broker'"/></xsl:call-template>
        <xsl:sequence select="('Zahlungsweise', 'Betreuung', 'Vermittlung', 'Uebertragung', 'Beginn',
            'Nummer', 'Datum', 'Vertragsablauf', 'Beitrag', 'Geschaeft', 'Antragsart', 'Policiert', 'Kuendigung', 'KuendigungDurch',
            'Comment', 'Name', 'Gekuendigt', 'Maklervertrag')"/>
    </xsl:template>
    <xsl:template match="/*/Broker[not(normalize-space(Name))]">
        <Broker><xsl:copy-of select="if ($current_broker_id != '') then document($current_broker_id)/*/(Name | Vorname | Strasse | PLZ | Ort | Email) else ()"/></Broker>
    </xsl:template>
</xsl:stylesheet>
