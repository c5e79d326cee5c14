<?xml version="1.0" encoding="UTF-8"?>
<!-- The saved views (HTML, shown in the dashboard's browser): each a link to its page with the view's
     number (cmd_show_view id, view) and, for a counter, the count of its records (parameter counts,
     one a view, ima.controller.View.on_pre_transform). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="counts" select="()"/>
    <xsl:template match="/*">
        <div class="views">
            <xsl:for-each select="Views/View">
                <xsl:variable name="i" select="position()"/>
                <a href="action:cmd_show_view?id={@name}&amp;view={@nr}">
                    <xsl:value-of select="(@caption, @name)[normalize-space()][1]"/>
                    <xsl:if test="@type = 'count' and exists($counts[$i])">
                        <xsl:value-of select="concat(' (', $counts[$i], ')')"/>
                    </xsl:if>
                </a>
                <xsl:text> </xsl:text>
            </xsl:for-each>
        </div>
    </xsl:template>
</xsl:stylesheet>
