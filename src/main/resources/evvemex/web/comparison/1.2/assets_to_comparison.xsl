<?xml version="1.0" encoding="UTF-8"?>
<!-- A new comparison made from a customer ("Vergleich" of a person, Person_ui_node): the comparison's
     document with the customer, its assets and family as the comparison's input. Parameters: person,
     assets, marriage, partnership, parents, children (records), class_id. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="person" select="()"/>
    <xsl:param name="assets" select="()"/>
    <xsl:param name="marriage" select="()"/>
    <xsl:param name="partnership" select="()"/>
    <xsl:param name="parents" select="()"/>
    <xsl:param name="children" select="()"/>
    <xsl:param name="class_id" select="''"/>
    <xsl:template match="/">
        <Note type="comparison" config="evvemex/web/comparison/1.2/config.xml">
            <Class><xsl:value-of select="$class_id"/></Class>
            <Database>false</Database>
            <Assets>
                <Group id="Person"><xsl:for-each select="$person, $marriage, $partnership, $parents, $children"><Asset id="{@id}"><xsl:copy-of select="*[not(*)]"/></Asset></xsl:for-each></Group>
                <Group id="Asset"><xsl:for-each select="$assets"><Asset id="{@id}"><xsl:copy-of select="*[not(*)]"/></Asset></xsl:for-each></Group>
            </Assets>
            <References>
                <xsl:if test="$person"><Reference relation="Kunde" id="{$person/@id}"/></xsl:if>
            </References>
        </Note>
    </xsl:template>
</xsl:stylesheet>
