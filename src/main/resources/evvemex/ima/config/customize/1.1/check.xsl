<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of the customization (/db/ima/Config/customize.xml): after it, Customize files the
     pictures its Temp names (Logo_file: the logo; File, Faksimile with @broker: a broker's photo and facsimile) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../../views/style/check.xsl"/>
    <xsl:template match="/*" mode="description">Anpassungen</xsl:template>
</xsl:stylesheet>
