<?xml version="1.0" encoding="UTF-8"?>
<!-- GET /contract/xml: the start page's parameters as XML: <contract context=".."/> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>
    <xsl:param name="context" select="''"/>
    <xsl:template match="/ | /*"><contract context="{$context}"/></xsl:template>
</xsl:stylesheet>
