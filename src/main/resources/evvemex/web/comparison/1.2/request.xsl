<?xml version="1.0" encoding="UTF-8"?>
<!-- The price request of a comparison (template request, Insurance_controller_base.retrieve_prices): an IIL
     request through the calculationMessageHandler the controller hands in, with the products whose price is
     asked and the customer's risk; the online calculation reports each product's price as a partial message -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:iil="http://www.evvemex.net/IIL">
    <xsl:template match="/*">
        <xsl:result-document href="dom:iil=true">
            <iil:request messageHandler="calculationMessageHandler" partial="true">
                <data>
                    <action>Calculate</action>
                    <header/>
                    <body>
                        <Class><xsl:value-of select="Class"/></Class>
                        <xsl:for-each select="Assets/Group/Asset[@relation = 'Kunde'][1]">
                            <Kunde>
                                <xsl:copy-of select="Name | Vorname | Geburtsdatum | PLZ | Ort"/>
                            </Kunde>
                        </xsl:for-each>
                        <xsl:for-each select="Temp/Rating/Product[not(@failed = 'true')][Result/Price[@state = 'ask'][normalize-space() = '']]">
                            <Product id="{replace(tokenize(@id, '/')[last()], '\.xml$', '')}">
                                <xsl:copy-of select="Name | Anbieter"/>
                            </Product>
                        </xsl:for-each>
                    </body>
                </data>
            </iil:request>
        </xsl:result-document>
        <xsl:copy-of select="."/>
    </xsl:template>
</xsl:stylesheet>
