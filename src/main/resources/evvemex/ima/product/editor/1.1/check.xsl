<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of the product editor: description from the edited product's Name; required fields: none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="string-join(('Produkteditor', Temp/Product/Name)[normalize-space()], ': ')"/>
    </xsl:template>
</xsl:stylesheet>
