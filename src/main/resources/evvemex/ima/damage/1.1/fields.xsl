<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Damage records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Damage/Nummer"/>
                <field path="/Damage/Schadennummer"/>
                <field path="/Damage/Datum"/>
                <field path="/Damage/Gemeldet"/>
                <field path="/Damage/Status"/>
                <field path="/Damage/Hergang"/>
                <field path="/Damage/Schadenhoehe"/>
                <field path="/Damage/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
