<?xml version="1.0" encoding="UTF-8"?>
<!-- What a comparison is about (view "comparison", also part of dialog_web): its class and its customer -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:call-template name="summary"/>
    </xsl:template>
    <xsl:template name="summary">
        <xsl:variable name="class" select="if (starts-with(/*/Class, '/db/')) then document(normalize-space(/*/Class))/* else ()"/>
        <xsl:variable name="customer" select="/*/Assets/Group/Asset[@relation = 'Kunde'][1]"/>
        <div id="comparison">
            <h1>Vergleich <xsl:value-of select="($class/Name, /*/Class)[normalize-space()][1]"/></h1>
            <xsl:if test="$customer">
                <p id="customer">F&#xFC;r <xsl:value-of select="string-join(($customer/Vorname, $customer/Name)[normalize-space()], ' ')"/>, <xsl:value-of select="string-join(($customer/PLZ, $customer/Ort)[normalize-space()], ' ')"/></p>
            </xsl:if>
        </div>
    </xsl:template>
</xsl:stylesheet>
