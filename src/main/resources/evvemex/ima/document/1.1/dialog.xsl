<?xml version="1.0" encoding="UTF-8"?>
<!-- the Document view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                  <VBox>
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Name'"/><xsl:with-param name="caption" select="'Name'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Typ'"/><xsl:with-param name="caption" select="'Typ'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'FileType'"/><xsl:with-param name="caption" select="'FileType'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Dateipfad'"/><xsl:with-param name="caption" select="'Dateipfad'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Datum'"/><xsl:with-param name="caption" select="'Datum'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Version'"/><xsl:with-param name="caption" select="'Version'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                    <TextPane id="document-actions" contentType="text/html" editable="false"><a href="action:cmd_save_docs?ids={encode-for-uri(@id)}">Dokument speichern&#x2026;</a></TextPane>
                  </VBox>
                </Level>
            </Wizard>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
