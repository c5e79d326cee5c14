<?xml version="1.0" encoding="UTF-8"?>
<!-- The online calculation of a contract (template request, cmd_online_calculation of its view): an IIL
     request through the calculationMessageHandler, as a comparison's (evvemex/web/comparison/1.2/request.xsl),
     with the contract's class, its customer (the record of relation Kunde; its birth date, Geboren, dd.mm.yyyy in ISO form)
     and its product (relation Produkt); the calculation reports the price as a partial message, and its result
     (the reports of all products) is kept as the task result "calculation" of the contract, which its view shows -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:iil="http://www.evvemex.net/IIL">
    <xsl:template match="/*">
        <xsl:variable name="customer" select="References/Reference[@relation = 'Kunde'][1]/@id"/>
        <xsl:result-document href="dom:iil=true">
            <iil:request id="calculation" messageHandler="calculationMessageHandler" partial="true">
                <data>
                    <action>Calculate</action>
                    <header/>
                    <body>
                        <Class><xsl:value-of select="References/Reference[@relation = 'Sparte'][1]/@id"/></Class>
                        <xsl:for-each select="if ($customer) then document(normalize-space($customer))/* else ()">
                            <Kunde>
                                <xsl:copy-of select="Name | Vorname | PLZ | Ort"/>
                                <Geburtsdatum><xsl:value-of select="replace(Geboren, '^(\d\d)\.(\d\d)\.(\d{4})$', '$3-$2-$1')"/></Geburtsdatum>
                            </Kunde>
                        </xsl:for-each>
                        <xsl:for-each select="References/Reference[@relation = 'Produkt']">
                            <Product id="{replace(tokenize(@id, '/')[last()], '\.xml$', '')}"/>
                        </xsl:for-each>
                    </body>
                </data>
            </iil:request>
        </xsl:result-document>
        <xsl:copy-of select="."/>
    </xsl:template>
</xsl:stylesheet>
