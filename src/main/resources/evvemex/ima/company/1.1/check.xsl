<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Company records: description from Name; required fields: Name; the elements its view's
     fields are bound to (as the Person's check); a new customer (not stored yet, document_is_new) without a Betreuer
     the current broker as its Betreuer (as the Person's check) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:param name="current_broker_id" select="''"/>
    <xsl:param name="document_is_new" select="false()"/>
    <xsl:template match="/*[string($document_is_new) = 'true'][$current_broker_id != ''][not(References/Reference[@relation = 'Betreuer'])]">
        <xsl:variable name="record"><xsl:copy><xsl:copy-of select="@*, node() except References"/><References><xsl:copy-of select="References/(@*, node())"/><Reference relation="Betreuer" id="{$current_broker_id}"/></References></xsl:copy></xsl:variable>
        <xsl:apply-templates select="$record/*"/>
    </xsl:template>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Name)[normalize-space()], ' ')"/>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Name'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Zusatz', 'Rechtsform', 'Branche', 'Strasse', 'Hausnummer', 'Adresszusatz',
            'PLZ', 'Ort', 'Bundesland', 'Land', 'Telefon-Buero', 'Handy', 'Fax', 'Email', 'WWW', 'Nummer', 'Status', 'Comment')"/>
    </xsl:template>
</xsl:stylesheet>
