<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Company records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Company/Name"/>
                <field path="/Company/Zusatz"/>
                <field path="/Company/Rechtsform"/>
                <field path="/Company/Branche"/>
                <field path="/Company/Strasse"/>
                <field path="/Company/Hausnummer"/>
                <field path="/Company/Adresszusatz"/>
                <field path="/Company/PLZ"/>
                <field path="/Company/Ort"/>
                <field path="/Company/Bundesland"/>
                <field path="/Company/Land"/>
                <field path="/Company/Telefon-Buero"/>
                <field path="/Company/Handy"/>
                <field path="/Company/Fax"/>
                <field path="/Company/Email"/>
                <field path="/Company/WWW"/>
                <field path="/Company/Nummer"/>
                <field path="/Company/Status"/>
                <field path="/Company/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
