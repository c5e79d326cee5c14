<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Contract records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Contract/Nummer"/>
                <field path="/Contract/VSNR"/>
                <field path="/Contract/Status"/>
                <field path="/Contract/Zustand"/>
                <field path="/Contract/Datum"/>
                <field path="/Contract/Beginn"/>
                <field path="/Contract/Vertragsablauf"/>
                <field path="/Contract/Beitrag"/>
                <field path="/Contract/Zahlungsweise"/>
                <field path="/Contract/Geschaeft"/>
                <field path="/Contract/Antragsart"/>
                <field path="/Contract/Betreuung"/>
                <field path="/Contract/Vermittlung"/>
                <field path="/Contract/Uebertragung"/>
                <field path="/Contract/Policiert"/>
                <field path="/Contract/Kuendigung"/>
                <field path="/Contract/KuendigungDurch"/>
                <field path="/Contract/Seal"/>
                <field path="/Contract/Comment"/>
                <field path="/Contract/Produkt"/>
                <field path="/Contract/Anbieter"/>
                <field path="/Contract/B&#xDC;"/>
                <field path="/Contract/State"/>
                <field path="/Contract/Name"/>
                <field path="/Contract/Gekuendigt"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
