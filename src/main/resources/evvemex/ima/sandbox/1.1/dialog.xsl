<?xml version="1.0" encoding="UTF-8"?>
<!-- the sandbox view (fuml): a stored document, named by its id, shown as XML -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <GridPanel>
                <Label text="Dokument"/>
                <TextField id="field-Document" path="/Sandbox/Document" autosubmit="true"><xsl:value-of select="Document"/></TextField>
            </GridPanel>
            <XmlView id="sandbox-result">
                <xsl:if test="normalize-space(Document)">
                    <xsl:copy-of select="document(normalize-space(Document))/*"/>
                </xsl:if>
            </XmlView>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
