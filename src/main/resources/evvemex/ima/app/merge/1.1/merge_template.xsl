<?xml version="1.0" encoding="UTF-8"?>
<!--
  The merged document (Merge_action.merge_docs): the document transformed, each of its empty fields
  filled from the first of filler_assets that has a value for it, fields only the fillers have added,
  and the references of the fillers it lacks (none to itself or to a filler: those are rewired by
  Merge_action.replace_referencing_ids). new_references: asset ids of the fillers (the assets of merged
  contracts that matched none of this one's) whose references are taken over as they are.
  With is_inex (an asset of an Inex mail merged into a stored asset): base_asset holds the new values,
  which win over this document's; new_references then maps "old|new" ids of the mail.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">
    <xsl:param name="filler_assets" select="()"/>
    <xsl:param name="new_references" select="()"/>
    <xsl:param name="base_asset" select="()"/>
    <xsl:param name="is_inex" select="false()"/>

    <xsl:variable name="me" select="/*"/>
    <xsl:variable name="inex" select="xs:boolean($is_inex) and exists($base_asset)"/>
    <!-- the documents whose values this one takes: the new asset first (Inex), else the fillers -->
    <xsl:variable name="givers" select="if ($inex) then $base_asset else $filler_assets"/>
    <xsl:variable name="pairs" select="$new_references[contains(., '|')]"/>

    <xsl:template match="/*">
        <xsl:variable name="own" select="."/>
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:for-each select="*[not(self::References)]">
                <xsl:variable name="name" select="local-name()"/>
                <xsl:variable name="given" select="($givers/*[local-name() = $name][normalize-space() or *])[1]"/>
                <xsl:choose>
                    <xsl:when test="$inex and $given and not(*)"><xsl:element name="{$name}"><xsl:copy-of select="@*"/><xsl:value-of select="$given"/></xsl:element></xsl:when>
                    <xsl:when test="not(normalize-space()) and not(*) and $given"><xsl:copy-of select="$given"/></xsl:when>
                    <xsl:otherwise><xsl:copy-of select="."/></xsl:otherwise>
                </xsl:choose>
            </xsl:for-each>
            <!-- fields only the givers have -->
            <xsl:for-each-group select="$givers/*[not(self::References)][not(local-name() = $own/*/local-name())]" group-by="local-name()">
                <xsl:copy-of select="current-group()[normalize-space() or *][1]"/>
            </xsl:for-each-group>
            <References>
                <xsl:variable name="skip" select="($own/@id, $filler_assets/@id)"/>
                <xsl:variable name="all" as="element()*">
                    <xsl:sequence select="$own/References/Reference"/>
                    <xsl:sequence select="$givers/References/Reference[not(@id = $skip)]"/>
                    <xsl:sequence select="$filler_assets/References/Reference[@id = $new_references]"/>
                </xsl:variable>
                <xsl:for-each-group select="$all" group-by="concat(@relation, '|', (for $p in $pairs[substring-before(., '|') = current()/@id] return substring-after($p, '|'), @id)[1])">
                    <Reference>
                        <xsl:copy-of select="@*"/>
                        <xsl:attribute name="id" select="(for $p in $pairs[substring-before(., '|') = current()/@id] return substring-after($p, '|'), @id)[1]"/>
                    </Reference>
                </xsl:for-each-group>
            </References>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
