<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Product records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Product/Name"/>
                <field path="/Product/ISIN"/>
                <field path="/Product/WKN"/>
                <field path="/Product/Kurs"/>
                <field path="/Product/Datum"/>
                <field path="/Product/Waehrung"/>
                <field path="/Product/Comment"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
