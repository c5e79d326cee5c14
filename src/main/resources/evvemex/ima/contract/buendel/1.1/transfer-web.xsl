<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract_transfer_controller: the transfer view of a contract (HTML); each field is sent back as
     path and value (on_update), the contract's mails ($mails) are listed. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="mails" select="()"/>
    <xsl:param name="web_engine" select="''"/>
    <xsl:template match="/*">
        <html>
            <head><title>&#xDC;bertragung <xsl:value-of select="@description"/></title></head>
            <body>
                <h1>&#xDC;bertragung <xsl:value-of select="(Nummer, VSNR)[normalize-space()][1]"/></h1>
                <table>
                    <xsl:for-each select="('VSNR', 'Beginn', 'Uebertragung', 'Betreuung', 'Vermittlung', 'Zahlungsweise')">
                        <xsl:variable name="name" select="."/>
                        <tr>
                            <td><xsl:value-of select="$name"/></td>
                            <td>
                                <form method="post">
                                    <input type="hidden" name="path" value="/Contract/{$name}"/>
                                    <input type="text" name="value" value="{$record/*[local-name() = $name]}"/>
                                    <input type="submit" value="&#xDC;bernehmen"/>
                                </form>
                            </td>
                        </tr>
                    </xsl:for-each>
                </table>
                <xsl:if test="exists($mails)">
                    <h2>Nachrichten</h2>
                    <ul>
                        <xsl:for-each select="$mails">
                            <li><xsl:value-of select="(Subject, @description)[normalize-space()][1]"/></li>
                        </xsl:for-each>
                    </ul>
                </xsl:if>
            </body>
        </html>
    </xsl:template>
    <xsl:variable name="record" select="/*"/>
</xsl:stylesheet>
