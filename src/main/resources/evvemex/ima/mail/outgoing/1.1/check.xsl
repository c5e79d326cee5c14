<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of outgoing mails: that of all mails -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../1.1/check.xsl"/>
</xsl:stylesheet>
