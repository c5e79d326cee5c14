<?xml version="1.0" encoding="UTF-8"?>
<!-- The render stylesheet of Calculator_controller: the view the calculator's template made, as a page -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../web.xsl"/>
</xsl:stylesheet>
