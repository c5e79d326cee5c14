<?xml version="1.0" encoding="UTF-8"?>
<!-- the broker contract and the power of attorney of a customer (formatters maklervertrag and maklervollmacht
     of a person or company, step 1, rendered by pdf_fo.xsl like the data sheet): the customer, the broker
     (its Betreuer), for the Maklervertrag the contracts of mv_ids (";" list of ids, "Maklervertrag drucken"),
     and a place to sign -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="formatter" select="''"/>
    <xsl:param name="mv_ids" select="''"/>
    <xsl:template match="/">
        <xsl:variable name="address" select="(string-join((/*/Strasse, /*/Hausnummer)[normalize-space()], ' '), string-join((/*/PLZ, /*/Ort)[normalize-space()], ' '))[normalize-space()]"/>
        <xsl:variable name="broker" select="for $id in /*/References/Reference[@relation = 'Betreuer'][1]/@id return document(string($id))/*"/>
        <Sheet title="{if ($formatter = 'maklervollmacht') then 'Maklervollmacht' else 'Maklervertrag'}">
            <Line label="Kunde"><xsl:value-of select="/*/@description"/></Line>
            <Line label="Anschrift"><xsl:value-of select="string-join($address, ', ')"/></Line>
            <Line label="Vermittler"><xsl:value-of select="$broker/@description"/></Line>
            <xsl:if test="$formatter != 'maklervollmacht'">
                <xsl:for-each select="tokenize($mv_ids, ';')[normalize-space()]">
                    <Line label="Vertrag"><xsl:value-of select="document(.)/*/@description"/></Line>
                </xsl:for-each>
            </xsl:if>
            <Line label="Ort, Datum">______________________________</Line>
            <Line label="Unterschrift Kunde">______________________________</Line>
            <Line label="Unterschrift Vermittler">______________________________</Line>
        </Sheet>
    </xsl:template>
</xsl:stylesheet>
