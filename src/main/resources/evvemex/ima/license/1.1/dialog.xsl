<?xml version="1.0" encoding="UTF-8"?>
<!-- the licence document as an overlay (fuml; cmd_show_license, IMALicenseAction): whom the licence
     server licensed, with which rights; without a licence, that there is none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label text="Lizenz" font="bold 16"/>
            <xsl:choose>
                <xsl:when test="normalize-space(LicenseKey) != ''">
                    <GridPanel>
                        <Label text="Name"/><Label text="{normalize-space(string-join((Vorname, Name), ' '))}"/>
                        <Label text="PLZ"/><Label text="{PLZ}"/>
                        <Label text="Anmeldename"/><Label text="{Login}"/>
                        <Label text="Rechte"/><Label text="{string-join(rights/right, ', ')}"/>
                    </GridPanel>
                </xsl:when>
                <xsl:otherwise><Label text="Diese Installation hat keine Lizenz."/></xsl:otherwise>
            </xsl:choose>
            <ButtonPanel>
                <Button text="Schlie&#xDF;en" command="cmd_close"/>
            </ButtonPanel>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
