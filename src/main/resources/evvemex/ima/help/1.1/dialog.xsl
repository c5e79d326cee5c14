<?xml version="1.0" encoding="UTF-8"?>
<!-- the help overlay (fuml): the help text of the view named by dialog_name, where one is kept in the
     document (Help/Topic[@name]), else the name of the view -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="dialog_name" select="''"/>
    <xsl:template match="/*">
        <VBox>
            <Label text="Hilfe" font="bold 16"/>
            <TextPane id="help-text" contentType="text/html" editable="false">
                <xsl:choose>
                    <xsl:when test="Topic[@name = $dialog_name]"><xsl:copy-of select="Topic[@name = $dialog_name]/node()"/></xsl:when>
                    <xsl:otherwise>Zu dieser Ansicht (<xsl:value-of select="$dialog_name"/>) gibt es noch keine Hilfe.</xsl:otherwise>
                </xsl:choose>
            </TextPane>
            <ButtonPanel><Button id="help-close" text="Schlie&#xDF;en" command="cmd_close"/></ButtonPanel>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
