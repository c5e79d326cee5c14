<?xml version="1.0" encoding="UTF-8"?>
<!-- reduce: the preferences as they are stored (Managed_context.reduce), without the working data their view binds
     (Temp: the SMTP password typed, which the mail test keeps encrypted in SMTPPassword) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="/*/Temp"/>
</xsl:stylesheet>
