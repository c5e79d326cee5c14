<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Contract records: description from Nummer, VSNR; required fields: none; a new one is an application, as the web side makes one; the eVB
     number the online calculation gave its rated product (Contract_controller.request_evb) in EVBNummer; the elements its view's fields are
     bound to (as the Contract's check) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Nummer, VSNR)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*[not(normalize-space(Status))]">
        <xsl:variable name="record"><xsl:copy><xsl:copy-of select="@*, node() except Status"/><Status>antrag</Status></xsl:copy></xsl:variable>
        <xsl:apply-templates select="$record/*"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Seal'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Zustand'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'EVBNummer'"/></xsl:call-template>
        <xsl:sequence select="('VSNR', 'Zahlungsweise', 'Betreuung', 'Vermittlung', 'Uebertragung', 'Beginn', 'Produkt', 'Anbieter', 'Source',
            'Nummer', 'Datum', 'Vertragsablauf', 'Beitrag', 'Geschaeft', 'Antragsart', 'Policiert', 'Kuendigung', 'KuendigungDurch',
            'Comment', 'Name', 'Gekuendigt', 'Maklervertrag')"/>
    </xsl:template>
    <xsl:template match="/*/EVBNummer">
        <EVBNummer><xsl:value-of select="(../Temp/Rating/Product/Result/evb, .)[normalize-space()][1]"/></EVBNummer>
    </xsl:template>
</xsl:stylesheet>
