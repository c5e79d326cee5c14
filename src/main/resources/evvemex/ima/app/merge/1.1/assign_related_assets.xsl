<?xml version="1.0" encoding="UTF-8"?>
<!--
  The assets of an Inex mail's contract that are new to this customer (Inex_assign_helper, before a
  contract is made from the mail): /Mail/Data/Contract/Assets/Group/Asset. An asset is known when it
  is the customer (customer_id) or when its name ("Vorname Name", else Name) is one of the known
  customers' names (identifier_to_ids: "name|id|id..."); the others remain and are made as new documents.
  Output: <assignment_mapping><assignment assetgroup><base>known id</base><filler>asset id</filler></assignment>...
  <remaining><filler assetgroup fahrer halter>asset id</filler>...</remaining></assignment_mapping>
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="customer_id" select="''"/>
    <xsl:param name="identifier_to_ids" select="()"/>

    <xsl:template match="/">
        <xsl:variable name="contract" select="/Mail/Data/Contract"/>
        <xsl:variable name="customer" select="$contract/References/Reference[@relation = 'Kunde']/@id"/>
        <xsl:variable name="assets" select="$contract/Assets/Group/Asset[normalize-space(@id)][not(@id = ($customer, $customer_id))]"/>
        <assignment_mapping>
            <xsl:variable name="known" as="element()*">
                <xsl:for-each select="$assets">
                    <xsl:variable name="name" select="normalize-space(string-join((*[local-name() = 'Vorname'], *[local-name() = 'Name']), ' '))"/>
                    <xsl:variable name="entry" select="($identifier_to_ids[$name != ''][substring-before(concat(., '|'), '|') = $name])[1]"/>
                    <xsl:if test="$entry">
                        <assignment assetgroup="{../@id}">
                            <base><xsl:value-of select="tokenize($entry, '\|')[2]"/></base>
                            <filler><xsl:value-of select="@id"/></filler>
                        </assignment>
                    </xsl:if>
                </xsl:for-each>
            </xsl:variable>
            <xsl:copy-of select="$known"/>
            <remaining>
                <xsl:for-each select="$assets[not(@id = $known/filler)]">
                    <xsl:variable name="id" select="@id"/>
                    <filler assetgroup="{../@id}"
                            fahrer="{exists($contract/References/Reference[@relation = 'Fahrer'][@id = $id])}"
                            halter="{exists($contract/References/Reference[@relation = 'Halter'][@id = $id])}">
                        <xsl:value-of select="$id"/>
                    </filler>
                </xsl:for-each>
            </remaining>
        </assignment_mapping>
    </xsl:template>
</xsl:stylesheet>
