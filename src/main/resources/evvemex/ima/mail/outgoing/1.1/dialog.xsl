<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of an outgoing mail (fuml): its receivers, subject and text, and the command that sends it -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <VBox>
            <GridPanel>
                <xsl:for-each select="Receiver[@type]">
                    <Label text="{if (@type = 'to') then 'An' else if (@type = 'cc') then 'Kopie' else 'Blindkopie'}"/>
                    <xsl:choose>
                        <!-- a receiver typed in: its address -->
                        <xsl:when test="@custom = 'true'">
                            <TextField id="receiver-{position()}" path="/{local-name(..)}/Receiver[@custom = 'true'][{count(preceding-sibling::Receiver[@custom = 'true']) + 1}]"><xsl:value-of select="."/></TextField>
                        </xsl:when>
                        <xsl:otherwise><Label id="receiver-{position()}" text="{normalize-space(.)} &lt;{@address}&gt;"/></xsl:otherwise>
                    </xsl:choose>
                </xsl:for-each>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Subject'"/><xsl:with-param name="caption" select="'Betreff'"/></xsl:call-template>
            </GridPanel>
            <TextPane id="field-Body" path="/{local-name()}/Body" contentType="text/html" minHeight="200" border="TextField.border">
                <xsl:copy-of select="Body/node()"/>
            </TextPane>
            <ActionList id="mail-actions">
                <xsl:if test="not(@state = 'send')">
                    <Action command="cmd_send_email" name="Senden"/>
                </xsl:if>
                <Action command="cmd_print" name="Drucken"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
