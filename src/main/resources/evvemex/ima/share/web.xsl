<?xml version="1.0" encoding="UTF-8"?>
<!--
  The last step of every page the program shows in its browser or serves from its web engine
  (Managed_swing_chrome_view, the WebView markup element, Dashboard_web_controller): the view's HTML as a
  whole page. A view that is a page (html) is copied; any other view is put into the body of one.
  web_engine: "embedded" (the program's own browser) or the name of the web engine serving it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>
    <xsl:param name="web_engine" select="''"/>
    <xsl:param name="data" select="()"/>

    <xsl:template match="/">
        <xsl:choose>
            <xsl:when test="*[local-name() = 'html']"><xsl:apply-templates select="node()"/></xsl:when>
            <xsl:otherwise>
                <html>
                    <head>
                        <meta charset="utf-8"/>
                        <title><xsl:value-of select="(/*/@title, /*/@description)[normalize-space()][1]"/></title>
                    </head>
                    <body data-web-engine="{$web_engine}">
                        <xsl:apply-templates select="node()"/>
                    </body>
                </html>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
</xsl:stylesheet>
