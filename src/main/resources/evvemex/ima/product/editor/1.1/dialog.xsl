<?xml version="1.0" encoding="UTF-8"?>
<!-- the product editor's view (fuml): the working copy of the product, and the editor's commands
     (store it to the tariff folder, export it, get it from and send it to the product server) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'product'}">
                <Level name="product" caption="Produkt">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:for-each select="('Name', 'From', 'To', 'Comment')">
                            <xsl:variable name="name" select="."/>
                            <Label text="{if ($name = 'Comment') then 'Bemerkung' else $name}"/>
                            <TextField id="field-{$name}" path="/ProductEditor/Temp/Product/{$name}"><xsl:value-of select="$root/Temp/Product/*[local-name() = $name]"/></TextField>
                        </xsl:for-each>
                    </GridPanel>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_producteditor_store=Speichern', 'cmd_producteditor_export=Exportieren', 'cmd_producteditor_get=Vom Server holen', 'cmd_producteditor_send=An den Server senden')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
    <xsl:variable name="root" select="/*"/>
</xsl:stylesheet>
