<?xml version="1.0" encoding="UTF-8"?>
<!-- the deep links overlay (fuml): each link of the server's answer (response_xml) opens in the system browser -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="response_xml" select="()"/>
    <xsl:template match="/*">
        <VBox>
            <Label text="Direkteinstieg" font="bold 16"/>
            <TextPane id="deeplinks" contentType="text/html" editable="false">
                <xsl:choose>
                    <xsl:when test="$response_xml//Link[normalize-space(URL)]">
                        <ul>
                            <xsl:for-each select="$response_xml//Link[normalize-space(URL)]">
                                <li><a href="{normalize-space(URL)}"><xsl:value-of select="(Bezeichnung, Name, ZielID)[normalize-space()][1]"/></a></li>
                            </xsl:for-each>
                        </ul>
                    </xsl:when>
                    <xsl:otherwise>
                        <p><xsl:value-of select="($response_xml//Status/Text, $response_xml//Meldung, 'Der Server hat keinen Direkteinstieg geliefert.')[normalize-space()][1]"/></p>
                    </xsl:otherwise>
                </xsl:choose>
            </TextPane>
            <ButtonPanel><Button id="deeplinks-close" text="Schlie&#xDF;en" command="cmd_close"/></ButtonPanel>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
