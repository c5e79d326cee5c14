<?xml version="1.0" encoding="UTF-8"?>
<!-- GET /comparison/xml: what the start page knows, as XML: <comparison context=".." class=".."/> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>
    <xsl:param name="context" select="''"/>
    <xsl:param name="class" select="''"/>
    <xsl:template match="/ | /*">
        <comparison context="{$context}" class="{$class}"/>
    </xsl:template>
</xsl:stylesheet>
