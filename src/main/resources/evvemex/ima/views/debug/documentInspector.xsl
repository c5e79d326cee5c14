<?xml version="1.0" encoding="UTF-8"?>
<!--
  The document inspector (ima.controller.DebugUi): fills the level "ida_inspect" of the view before it
  with the choice of document (Document id), source (model or dialog), stylesheet step and XPath, and
  the inspected XML. Parameters (DebugUi.on_pre_transform): parentDocumentId, xslChain (names: 0 = the
  document before the first stylesheet), resultElementNodeToInspect (the element shown).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="parentDocumentId" select="''"/>
    <xsl:param name="xslChain" select="()"/>
    <xsl:param name="resultElementNodeToInspect" select="()"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="Level[@name = 'ida_inspect']">
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <!-- one child: a level shows one component -->
            <VBox>
            <GridPanel>
                <Label text="Dokument"/>
                <!-- empty: the document of the view it was opened from, shown as placeholder -->
                <TextField id="field-Document" path="/Debug/Document" autosubmit="true" placeholder="{$parentDocumentId}"/>
                <Label text="Quelle"/>
                <ComboBox id="field-Source" path="/Debug/Source" autosubmit="true">
                    <Item value="model" text="Modell"/>
                    <Item value="dialog" text="Ansicht"/>
                </ComboBox>
                <Label text="Schritt"/>
                <ComboBox id="field-XslChainNumber" path="/Debug/XslChainNumber" autosubmit="true">
                    <xsl:for-each select="$xslChain">
                        <Item value="{position() - 1}" text="{.}"/>
                    </xsl:for-each>
                </ComboBox>
                <Label text="XPath"/>
                <TextField id="field-XPath" path="/Debug/XPath" autosubmit="true"/>
            </GridPanel>
            <XmlView id="inspected">
                <xsl:copy-of select="$resultElementNodeToInspect"/>
            </XmlView>
            </VBox>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
