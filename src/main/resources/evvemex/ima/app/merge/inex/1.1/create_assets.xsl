<?xml version="1.0" encoding="UTF-8"?>
<!--
  Makes the new documents of the assets an Inex mail (or an activity) brought (Merge_action.create_assets):
  each asset (Data/Contract/Assets/Group/Asset, or /*/Assets/Group/Asset) whose id is an "old" of
  old_to_new_ids ("old|new") is written as the stored document "new" (a Person, Company or Asset, by the
  new id's collection), every id of the mail in it mapped to its new id, with a reference to the
  customer (customer_id) when it has none.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="customer_id" select="''"/>
    <xsl:param name="old_to_new_ids" select="()"/>

    <xsl:template match="/">
        <xsl:for-each select="(//Assets/Group/Asset)[normalize-space(@id)]">
            <xsl:variable name="old" select="string(@id)"/>
            <xsl:variable name="pair" select="($old_to_new_ids[substring-before(., '|') = $old])[1]"/>
            <xsl:if test="$pair and not(preceding::Asset[@id = $old])">
                <xsl:variable name="new" select="substring-after($pair, '|')"/>
                <xsl:variable name="entity" select="tokenize($new, '/')[4]"/>
                <xsl:result-document href="{$new}" method="xml">
                    <xsl:element name="{$entity}">
                        <xsl:attribute name="id" select="$new"/>
                        <xsl:apply-templates select="@* except @id, node()"/>
                        <xsl:if test="$customer_id != '' and not(References/Reference[@id = $customer_id])">
                            <References>
                                <xsl:copy-of select="References/Reference"/>
                                <Reference relation="Kunde" id="{$customer_id}"/>
                            </References>
                        </xsl:if>
                    </xsl:element>
                </xsl:result-document>
            </xsl:if>
        </xsl:for-each>
        <done/>
    </xsl:template>

    <!-- every id of the mail replaced by its new one -->
    <xsl:template match="@*">
        <xsl:variable name="value" select="string(.)"/>
        <xsl:variable name="pair" select="($old_to_new_ids[substring-before(., '|') = $value])[1]"/>
        <xsl:attribute name="{name()}" select="if ($pair) then substring-after($pair, '|') else $value"/>
    </xsl:template>
    <xsl:template match="text()">
        <xsl:variable name="value" select="normalize-space(.)"/>
        <xsl:variable name="pair" select="($old_to_new_ids[substring-before(., '|') = $value])[1]"/>
        <xsl:value-of select="if ($pair) then substring-after($pair, '|') else ."/>
    </xsl:template>
    <xsl:template match="*">
        <xsl:copy><xsl:apply-templates select="@*, node()"/></xsl:copy>
    </xsl:template>
    <!-- the References element is rewritten above when the customer is added -->
    <xsl:template match="References[$customer_id != ''][not(Reference/@id = $customer_id)]"/>
</xsl:stylesheet>
