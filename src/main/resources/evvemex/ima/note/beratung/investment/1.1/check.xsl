<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of an investment consultation: description from Titel, Datum; its printings
     (Documents/Document): the data sheet and the consultation's documentation -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="string-join((Titel, Datum)[normalize-space()], ' ')"/>
            <xsl:copy-of select="node() except Documents"/>
            <Documents>
                <Document id="datenblatt" name="Investmentberatung" source="ida:pdf"/>
                <Document id="dokumentation" name="Dokumentation {Titel}" source="ida:pdf"/>
            </Documents>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
