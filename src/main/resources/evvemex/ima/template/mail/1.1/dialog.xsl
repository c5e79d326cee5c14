<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a mail template (fuml): name, subject and text with their {Field} placeholders -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <VBox>
            <GridPanel>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                <xsl:call-template name="field"><xsl:with-param name="name" select="'Subject'"/><xsl:with-param name="caption" select="'Betreff'"/></xsl:call-template>
            </GridPanel>
            <Label text="Platzhalter: {{Anrede}}, {{Titel}}, {{Vorname}}, {{Name}}, ..."/>
            <TextPane id="field-Body" path="/{local-name()}/Body" contentType="text/html" minHeight="200" border="TextField.border">
                <xsl:copy-of select="Body/node()"/>
            </TextPane>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
