<?xml version="1.0" encoding="UTF-8"?>
<!-- Whether the documents of a merge differ (Merge_action.check_for_differences): <Differences>true</Differences>
     when a field holds two different non-empty values in two of the documents of merge_ids -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="merge_ids" select="()"/>
    <xsl:template match="/">
        <xsl:variable name="documents" select="for $id in $merge_ids return document($id)/*"/>
        <xsl:variable name="fields" select="$documents/*[not(*)][not(local-name() = 'Temp')][normalize-space()]"/>
        <Differences>
            <xsl:value-of select="some $name in distinct-values($fields/local-name())
                                  satisfies count(distinct-values($fields[local-name() = $name]/normalize-space())) gt 1"/>
        </Differences>
    </xsl:template>
</xsl:stylesheet>
