<?xml version="1.0" encoding="UTF-8"?>
<!-- A customer (Person or Company, their template "comparison") as the insured person of a new comparison
     (Comparison_controller: the comparison's /*/Assets) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <Assets>
            <Group id="Kunde">
                <Asset relation="Kunde" id="{@id}">
                    <xsl:copy-of select="Name | Vorname"/>
                    <xsl:for-each select="Geboren"><Geburtsdatum><xsl:value-of select="."/></Geburtsdatum></xsl:for-each>
                    <xsl:copy-of select="PLZ | Ort"/>
                </Asset>
            </Group>
        </Assets>
    </xsl:template>
</xsl:stylesheet>
