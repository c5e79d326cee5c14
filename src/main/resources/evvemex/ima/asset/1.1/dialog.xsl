<?xml version="1.0" encoding="UTF-8"?>
<!-- the Asset view (fuml) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Grunddaten'}">
                <Level name="Grunddaten" caption="Grunddaten">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <!-- the group as Asset reads it (entity_caption): Sachversicherungen/<name>.xml -->
                        <Label text="Gruppe"/>
                        <ComboBox id="field-Group" path="/Asset/Group" value="{Group}">
                            <xsl:for-each select="('', 'Hausrat', 'Wohngeb&#xE4;ude', 'Glas')">
                                <Item name="{if (.) then concat('Sachversicherungen/', ., '.xml') else ''}"><xsl:value-of select="."/></Item>
                            </xsl:for-each>
                        </ComboBox>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Bezeichnung'"/><xsl:with-param name="caption" select="'Bezeichnung'"/><xsl:with-param name="required" select="true()"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Kennzeichen'"/><xsl:with-param name="caption" select="'Kennzeichen'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Wert'"/><xsl:with-param name="caption" select="'Wert'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Comment'"/><xsl:with-param name="caption" select="'Bemerkung'"/></xsl:call-template>
                    </GridPanel>
                </Level>
                <Level name="archive" caption="Archiv">
                    <xsl:call-template name="relation"><xsl:with-param name="name" select="'Archiv'"/><xsl:with-param name="columns" select="('Name=Name', 'FileType=FileType', 'Datum=Datum')"/><xsl:with-param name="entity" select="'Document'"/><xsl:with-param name="foreign" select="'Objekt'"/></xsl:call-template>
                </Level>
            </Wizard>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
