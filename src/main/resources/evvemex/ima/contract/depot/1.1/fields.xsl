<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Contract records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Contract/Nummer"/>
                <field path="/Contract/Depotnummer"/>
                <field path="/Contract/Status"/>
                <field path="/Contract/Datum"/>
                <field path="/Contract/Beginn"/>
                <field path="/Contract/Wert"/>
                <field path="/Contract/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
