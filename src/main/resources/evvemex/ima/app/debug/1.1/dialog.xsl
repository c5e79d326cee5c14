<?xml version="1.0" encoding="UTF-8"?>
<!-- the document inspector's view (fuml): the level "ida_inspect", which the inspector stylesheet
     (evvemex/ima/views/debug/documentInspector.xsl, the next step of DebugUi's chain) fills -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Wizard currentLevel="ida_inspect">
                <Level name="ida_inspect" caption="Dokument"/>
            </Wizard>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
