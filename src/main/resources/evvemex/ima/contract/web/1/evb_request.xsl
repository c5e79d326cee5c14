<?xml version="1.0" encoding="UTF-8"?>
<!-- The eVB request of a contract (template evb_request, Contract_controller.request_evb, which adds the client
     and its version and sends it through the calculationMessageHandler): action EVBGet with the parts the
     desktop's eVB request (EvbGetAction) sends: the customer (the asset of relation Kunde), the vehicle (the
     first asset of the group Landfahrzeuge, Deckung, Kurzzeit), the supplier of the rated product and the broker -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="product" select="(Temp/Rating/Product[@id = current()/Produkt], Temp/Rating/Product)[1]"/>
        <message action="EVBGet">
            <body>
                <xsl:for-each select="Assets/Group/Asset[@relation = 'Kunde'][1]">
                    <xsl:element name="{if (contains(@id, '/Company/')) then 'Company' else 'Person'}">
                        <xsl:attribute name="id" select="@id"/>
                        <xsl:attribute name="relation" select="'Kunde'"/>
                        <xsl:copy-of select="Name | Vorname | Strasse | Hausnummer | PLZ | Ort"/>
                    </xsl:element>
                </xsl:for-each>
                <Auto id="{Assets/Group[@group = 'Landfahrzeuge']/Asset[1]/@id}">
                    <Deckung><xsl:value-of select="Deckung"/></Deckung>
                    <Kurzzeit><xsl:value-of select="if (Kurzzeit = 'yes') then 'yes' else 'no'"/></Kurzzeit>
                </Auto>
                <Supplier id="{if ($product) then document(normalize-space($product/@id))/*/References/Reference[@relation = 'Anbieter']/@id else ''}"/>
                <xsl:copy-of select="Broker"/>
            </body>
        </message>
    </xsl:template>
</xsl:stylesheet>
