<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Supplier records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Supplier/Name"/>
                <field path="/Supplier/Kurzname"/>
                <field path="/Supplier/MSC"/>
                <field path="/Supplier/FONDSNET"/>
                <field path="/Supplier/INVERS"/>
                <field path="/Supplier/Strasse"/>
                <field path="/Supplier/Hausnummer"/>
                <field path="/Supplier/Adresszusatz"/>
                <field path="/Supplier/PLZ"/>
                <field path="/Supplier/Ort"/>
                <field path="/Supplier/Bundesland"/>
                <field path="/Supplier/Land"/>
                <field path="/Supplier/Telefon"/>
                <field path="/Supplier/Mobil"/>
                <field path="/Supplier/Fax"/>
                <field path="/Supplier/Email"/>
                <field path="/Supplier/Internet"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
