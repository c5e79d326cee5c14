<?xml version="1.0" encoding="UTF-8"?>
<!-- the transfer view of a Contract (fuml; dialog "transfer" of Contract_ui_node.transfer and New_transfer_action):
     the fields of its transfer, as its web view (transfer-web.xsl) shows them, and the transfer mail -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/view.xsl"/>
    <xsl:template match="/*">
        <GridPanel>
            <Wizard currentLevel="Uebertragung">
                <Level name="Uebertragung" caption="&#xDC;bertragung">
                    <GridPanel>
                        <GridPanel.ColumnDef><Column width="0%"/><Column width="fill"/></GridPanel.ColumnDef>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'VSNR'"/><xsl:with-param name="caption" select="'VSNR'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Beginn'"/><xsl:with-param name="caption" select="'Beginn'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Uebertragung'"/><xsl:with-param name="caption" select="'&#xDC;bertragung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Betreuung'"/><xsl:with-param name="caption" select="'Betreuung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Vermittlung'"/><xsl:with-param name="caption" select="'Vermittlung'"/></xsl:call-template>
                        <xsl:call-template name="field"><xsl:with-param name="name" select="'Zahlungsweise'"/><xsl:with-param name="caption" select="'Zahlungsweise'"/></xsl:call-template>
                    </GridPanel>
                </Level>
            </Wizard>
            <xsl:call-template name="commands">
                <xsl:with-param name="commands" select="('cmd_send_transfer_mail=&#xDC;bertragung senden', 'cmd_print=Drucken')"/>
            </xsl:call-template>
        </GridPanel>
    </xsl:template>
</xsl:stylesheet>
