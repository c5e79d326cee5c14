<?xml version="1.0" encoding="UTF-8"?>
<!-- a comparison in the program (fuml): the comparison page of the local web engine in a WebView -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <WebView id="comparison" light="false"/>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
