<?xml version="1.0" encoding="UTF-8"?>
<!-- the customer's data a KIMA device is sent (KIMA_New_Action, KIMA_Send_Action; person and company):
     the contact fields, with the record's id and lastChange (a send goes out only when it is newer) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@id, @lastChange"/>
            <xsl:copy-of select="Anrede, Titel, Vorname, Name, Zusatz, Rechtsform, Strasse, Hausnummer, Adresszusatz, PLZ, Ort, Land, Telefon-Privat, Telefon-Buero, Handy, Fax, Email, Web, WWW"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
