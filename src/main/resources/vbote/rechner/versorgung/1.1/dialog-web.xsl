<?xml version="1.0" encoding="UTF-8"?>
<!-- The calculator "versorgung" as a page of the web engine (template dialog_web): its entries as a form
     posted to the calculator (Calculator_controller.on_update), its results, and the button that stores it:
     posted with action = "store" (action_list: the values of this request; the parameter action holds the
     last request's until the request's end), the calculated note is stored under its id -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:iil="http://www.evvemex.net/IIL">
    <xsl:param name="base_path" select="''"/>
    <xsl:param name="action_list" select="()"/>
    <xsl:template match="/*">
        <xsl:if test="$action_list = 'store'">
            <xsl:result-document href="dom:iil=true"><iil:store uri="db:{@id}"><xsl:copy-of select="."/></iil:store></xsl:result-document>
        </xsl:if>
        <html>
            <head><meta charset="utf-8"/><title>Versorgungsl&#xFC;cke</title></head>
            <body>
                <h1>Versorgungsl&#xFC;cke</h1>
                <form method="post" action="{$base_path}/" class="level" id="entries">
                    <table>
                        <xsl:for-each select="Nettoeinkommen | Versorgungsgrad | Rente | Jahre | Inflation">
                            <tr>
                                <td><label for="{local-name()}"><xsl:value-of select="local-name()"/></label></td>
                                <td><input type="text" id="{local-name()}" name="{local-name()}" data-path="/{local-name(/*)}/{local-name()}" value="{.}">
                                    <xsl:if test="@complete = 'false'"><xsl:attribute name="class" select="'incomplete'"/></xsl:if>
                                </input></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                    <p><button type="submit" name="action" value="calculate">Berechnen</button> <button type="submit" name="action" value="store">Speichern</button></p>
                </form>
                <table id="results">
                    <tr><td>Bedarf im Monat</td><td id="Bedarf"><xsl:value-of select="Bedarf"/></td></tr>
                    <tr><td>L&#xFC;cke heute</td><td id="Luecke"><xsl:value-of select="Luecke"/></td></tr>
                    <tr><td>L&#xFC;cke bei Rentenbeginn</td><td id="LueckeDann"><xsl:value-of select="LueckeDann"/></td></tr>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
