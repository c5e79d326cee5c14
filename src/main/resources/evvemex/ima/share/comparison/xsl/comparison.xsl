<?xml version="1.0" encoding="UTF-8"?>
<!-- The render stylesheet of the web engine's insurance forms (Comparison_controller, Contract_controller,
     Testcase_controller, Testresult_controller): the view a form's template made, as a page -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../web.xsl"/>
</xsl:stylesheet>
