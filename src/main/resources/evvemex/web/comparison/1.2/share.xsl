<?xml version="1.0" encoding="UTF-8"?>
<!-- A comparison shared with the comparison service (view "share", Insurance_controller_base.on_share):
     result_dom = the service's answer, <share token=".." url=".."/> or <error> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="summary.xsl"/>
    <xsl:param name="result_dom" select="()"/>
    <xsl:template match="/*">
        <html>
            <head><meta charset="utf-8"/><title>Vergleich teilen</title></head>
            <body>
                <xsl:call-template name="summary"/>
                <xsl:variable name="share" select="($result_dom/descendant-or-self::share)[1]"/>
                <xsl:choose>
                    <xsl:when test="$share">
                        <p id="shared">Geteilt: <a href="{$share/@url}"><xsl:value-of select="$share/@url"/></a> (f&#xFC;r <xsl:value-of select="$share/@customer"/>, Token <xsl:value-of select="$share/@token"/>)</p>
                    </xsl:when>
                    <xsl:otherwise>
                        <p id="shared">Der Vergleich konnte nicht geteilt werden. <xsl:value-of select="$result_dom//message"/></p>
                    </xsl:otherwise>
                </xsl:choose>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
