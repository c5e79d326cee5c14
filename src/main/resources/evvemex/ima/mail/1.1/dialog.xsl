<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a mail (fuml): its receivers, subject and text, and the command that sends it through the message server -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <VBox>
            <GridPanel>
                <xsl:for-each select="Receiver[@type]">
                    <Label text="{if (@type = 'to') then 'An' else if (@type = 'cc') then 'Kopie' else 'Blindkopie'}"/>
                    <Label id="receiver-{position()}" text="{normalize-space(.)} &lt;{@address}&gt;"/>
                </xsl:for-each>
                <xsl:choose>
                    <!-- an incoming mail: its subject and sender as they came -->
                    <xsl:when test="normalize-space(Betreff) and not(normalize-space(Subject))">
                        <Label text="Von"/>
                        <Label id="sender" text="{Sender/Address}"/>
                        <Label text="Betreff"/>
                        <Label id="subject" text="{Betreff}"/>
                    </xsl:when>
                    <xsl:otherwise>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Subject'"/><xsl:with-param name="caption" select="'Betreff'"/></xsl:call-template>
                    </xsl:otherwise>
                </xsl:choose>
            </GridPanel>
            <TextPane id="field-Body" contentType="text/html" minHeight="200" border="TextField.border">
                <!-- a mail written here edits its Body; an incoming mail's text (Inhalt) is shown as it came -->
                <xsl:attribute name="{if (Inhalt) then 'editable' else 'path'}" select="if (Inhalt) then 'false' else concat('/', local-name(), '/Body')"/>
                <xsl:copy-of select="if (Body/node()) then Body/node() else Inhalt/node()"/>
            </TextPane>
            <ActionList id="mail-actions">
                <xsl:if test="not(@state = 'send') and not(normalize-space(Betreff))">
                    <Action command="cmd_send" name="Versenden"/>
                </xsl:if>
                <Action command="cmd_print" name="Drucken"/>
            </ActionList>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
