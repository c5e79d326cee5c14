<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Broker records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Broker/Firma"/>
                <field path="/Broker/Anrede"/>
                <field path="/Broker/Titel"/>
                <field path="/Broker/Vorname"/>
                <field path="/Broker/Name"/>
                <field path="/Broker/Strasse"/>
                <field path="/Broker/Hausnummer"/>
                <field path="/Broker/Adresszusatz"/>
                <field path="/Broker/PLZ"/>
                <field path="/Broker/Ort"/>
                <field path="/Broker/Bundesland"/>
                <field path="/Broker/Land"/>
                <field path="/Broker/Telefon"/>
                <field path="/Broker/Mobil"/>
                <field path="/Broker/Fax"/>
                <field path="/Broker/Email"/>
                <field path="/Broker/Internet"/>
                <field path="/Broker/INVERS_vmnr"/>
                <field path="/Broker/Registernummer"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
