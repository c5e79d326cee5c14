<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of a fund redeployment: description from Titel, Datum; Fonds, the id of the fund
     (relation Fonds); Customers, the customer (relation Kunde) with the investment note that
     cmd_fonds_redeploy makes for it and the text of its mail (Email_inhalt, from Email) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="fonds" select="string(References/Reference[@relation = 'Fonds']/@id)"/>
        <xsl:variable name="fund" select="if ($fonds != '') then document($fonds)/* else ()"/>
        <xsl:variable name="datum" select="(Datum[normalize-space()], format-date(current-date(), '[Y0001]-[M01]-[D01]'))[1]"/>
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="string-join((Titel, Datum)[normalize-space()], ' ')"/>
            <xsl:copy-of select="node() except (Fonds, Customers)"/>
            <xsl:for-each select="('Titel', 'Datum', 'Email', 'Comment')[not(. = current()/*/local-name())]"><xsl:element name="{.}"/></xsl:for-each>
            <Fonds><xsl:value-of select="$fonds"/></Fonds>
            <Customers>
                <xsl:for-each select="References/Reference[@relation = 'Kunde']/@id">
                    <Customer id="{.}">
                        <Note config="evvemex/ima/note/beratung/investment/1.1/config.xml">
                            <Titel>Dokumentation Investment: Umschichtung <xsl:value-of select="$fund/Name"/></Titel>
                            <Datum><xsl:value-of select="$datum"/></Datum>
                            <Anlass>Fondsumschichtung</Anlass>
                            <NoteType>Investment</NoteType>
                            <Fonds><xsl:value-of select="string-join(($fund/Name, $fund/ISIN, $fund/WKN)[normalize-space()], ' / ')"/></Fonds>
                            <Comment><xsl:value-of select="../../../Comment"/></Comment>
                            <References><Reference relation="Kunde" id="{.}"/></References>
                        </Note>
                        <Email_inhalt><xsl:value-of select="../../../Email"/></Email_inhalt>
                    </Customer>
                </xsl:for-each>
            </Customers>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
