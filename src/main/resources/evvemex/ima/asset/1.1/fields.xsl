<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Asset records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Asset/Group"/>
                <field path="/Asset/Bezeichnung"/>
                <field path="/Asset/Kennzeichen"/>
                <field path="/Asset/Wert"/>
                <field path="/Asset/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
