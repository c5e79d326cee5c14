<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the saved views: a document without views gets the default ones. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@*|node()"/>
            <xsl:if test="not(Views)">
                <Views>
                    <View name="customerPage" nr="1" type="count" caption="Kunden"/>
                    <View name="followupPage" nr="1" type="count" caption="Wiedervorlagen"/>
                    <View name="contractPage" nr="1" type="count" caption="Vertr&#xE4;ge"/>
                </Views>
            </xsl:if>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
