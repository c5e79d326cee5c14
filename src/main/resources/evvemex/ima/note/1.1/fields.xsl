<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Memo records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Memo/Titel"/>
                <field path="/Memo/Datum"/>
                <field path="/Memo/Notiz"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
