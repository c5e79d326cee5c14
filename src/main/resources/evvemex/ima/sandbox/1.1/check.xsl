<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of the sandbox: the element Document that its field writes into -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="skeleton"><xsl:sequence select="'Document'"/></xsl:template>
</xsl:stylesheet>
