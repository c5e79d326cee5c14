<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Transfer records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Transfer/Nummer"/>
                <field path="/Transfer/Depotnummer"/>
                <field path="/Transfer/Status"/>
                <field path="/Transfer/Datum"/>
                <field path="/Transfer/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
