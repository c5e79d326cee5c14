<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Document records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Document/Name"/>
                <field path="/Document/Typ"/>
                <field path="/Document/FileType"/>
                <field path="/Document/Dateipfad"/>
                <field path="/Document/DataSource"/>
                <field path="/Document/Datum"/>
                <field path="/Document/Version"/>
                <field path="/Document/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
