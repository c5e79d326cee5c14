<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of Activity records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/Activity/Name"/>
                <field path="/Activity/Datum"/>
                <field path="/Activity/Count"/>
                <field path="/Activity/RemoteHash"/>
                <field path="/Activity/Root"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
