<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Broker records: description from Vorname, Name; required fields: Name, PLZ, Ort -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join((Vorname, Name)[normalize-space()], ' ')"/>
    </xsl:template>
    <!-- the broker's numbers at the suppliers, its INVERS number among them (IMA_license.apply_license_data_to writes the
         licence's login into it, IMA_app_advisor.username reads it), and the elements its view's fields are bound to (as
         the Person's check) -->
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Vermittlernummern', 'Firma', 'Anrede', 'Titel', 'Vorname', 'Strasse', 'Hausnummer', 'Adresszusatz',
            'Bundesland', 'Land', 'Telefon', 'Mobil', 'Fax', 'Email', 'Internet', 'INVERS_vmnr', 'Registernummer')"/>
    </xsl:template>
    <xsl:template match="/*/Vermittlernummern[not(Company[@id = '/db/ima/Supplier/INVERS.xml'])]">
        <xsl:copy><xsl:copy-of select="@*|node()"/><Company id="/db/ima/Supplier/INVERS.xml"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Name'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'PLZ'"/></xsl:call-template>
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Ort'"/></xsl:call-template>
    </xsl:template>
</xsl:stylesheet>
