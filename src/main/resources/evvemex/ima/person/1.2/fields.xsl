<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Person records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Person/Anrede"/>
                <field path="/Person/Titel"/>
                <field path="/Person/Vorname"/>
                <field path="/Person/Name"/>
                <field path="/Person/Geboren"/>
                <field path="/Person/Beruf"/>
                <field path="/Person/Familienstand"/>
                <field path="/Person/Strasse"/>
                <field path="/Person/Hausnummer"/>
                <field path="/Person/Adresszusatz"/>
                <field path="/Person/PLZ"/>
                <field path="/Person/Ort"/>
                <field path="/Person/Bundesland"/>
                <field path="/Person/Land"/>
                <field path="/Person/Adresse"/>
                <field path="/Person/Telefon-Privat"/>
                <field path="/Person/Handy"/>
                <field path="/Person/Fax"/>
                <field path="/Person/Email"/>
                <field path="/Person/Web"/>
                <field path="/Person/Nummer"/>
                <field path="/Person/Status"/>
                <field path="/Person/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
