<?xml version="1.0" encoding="UTF-8"?>
<!--
  Which assets of merged contracts are the same (Merge_action.assign_assets): the contract transformed is
  the one kept; filler_contracts are the others (with is_inex: Inex mails, whose contract is
  /Mail/Data/Contract with its assets under Assets/Group[@id = asset group]/Asset).
  <assignment_mapping>
    <assignment assetgroup=".."><base fahrer=".." halter="..">id</base><filler>id</filler>...</assignment>
    <remaining><filler assetgroup=".." fahrer=".." halter="..">id</filler>...</remaining>
  </assignment_mapping>
  An asset of a filler is assigned to the asset the kept contract has in the same role (relation Objekt,
  Fahrer, Halter; the group of an Inex asset); an asset without a counterpart remains.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">
    <xsl:param name="filler_contracts" select="()"/>
    <xsl:param name="is_inex" select="false()"/>

    <xsl:variable name="base" select="/*"/>
    <xsl:variable name="roles" select="('Objekt', 'Fahrer', 'Halter')"/>

    <xsl:template match="/">
        <xsl:variable name="fillers" as="element()*">
            <xsl:choose>
                <xsl:when test="xs:boolean($is_inex)">
                    <xsl:for-each select="$filler_contracts/Data/Contract/Assets/Group/Asset[normalize-space(@id)]">
                        <filler assetgroup="{../@id}" fahrer="false" halter="false"><xsl:value-of select="@id"/></filler>
                    </xsl:for-each>
                </xsl:when>
                <xsl:otherwise>
                    <xsl:for-each select="$filler_contracts/References/Reference[@relation = $roles][normalize-space(@id)]">
                        <filler assetgroup="{@relation}" fahrer="{@relation = 'Fahrer'}" halter="{@relation = 'Halter'}"><xsl:value-of select="@id"/></filler>
                    </xsl:for-each>
                </xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <assignment_mapping>
            <xsl:for-each select="$base/References/Reference[@relation = $roles][normalize-space(@id)]">
                <xsl:variable name="group" select="@relation"/>
                <assignment assetgroup="{$group}">
                    <base fahrer="{@relation = 'Fahrer'}" halter="{@relation = 'Halter'}"><xsl:value-of select="@id"/></base>
                    <xsl:for-each select="$fillers[@assetgroup = $group][. != current()/@id]">
                        <filler><xsl:value-of select="."/></filler>
                    </xsl:for-each>
                </assignment>
            </xsl:for-each>
            <remaining>
                <xsl:copy-of select="$fillers[not(@assetgroup = $base/References/Reference[@relation = $roles][normalize-space(@id)]/@relation)]"/>
            </remaining>
        </assignment_mapping>
    </xsl:template>
</xsl:stylesheet>
