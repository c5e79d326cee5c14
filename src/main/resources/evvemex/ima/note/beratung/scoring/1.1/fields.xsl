<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Scoring records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Scoring/Titel"/>
                <field path="/Scoring/Datum"/>
                <field path="/Scoring/Einkommen"/>
                <field path="/Scoring/Ausgaben"/>
                <field path="/Scoring/Vermoegen"/>
                <field path="/Scoring/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
