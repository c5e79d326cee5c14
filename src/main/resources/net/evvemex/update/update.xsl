<?xml version="1.0" encoding="UTF-8"?>
<!--
  The information on the updates that the update wizard shows before the download
  (Update_manager.generateUpdateInformation): HTML of every update element of the message server's
  answer to CheckVersion (/message/body/update), of an update file's metainf.xml (/update) or of the
  list of the downloaded ones (/updates/update): its version, its size and the text it carries.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="/">
    <html>
      <body>
        <xsl:apply-templates select="//update"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="update">
    <h3>Version <xsl:value-of select="@version"/></h3>
    <xsl:if test="@size != ''">
      <p>Gr&#xF6;&#xDF;e: <xsl:value-of select="@size"/> Bytes</p>
    </xsl:if>
    <xsl:if test="normalize-space(.) != ''">
      <p><xsl:value-of select="normalize-space(.)"/></p>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
