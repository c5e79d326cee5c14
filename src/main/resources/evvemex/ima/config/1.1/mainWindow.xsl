<?xml version="1.0" encoding="UTF-8"?>
<!--
  A page of the main window (ImaConfig's mainWindow document, fuml): the level sitemapLevelId of the
  configuration's sitemap as a table of its records. A row opens its record (cmd_open, the table's
  double click) and gives the popup of its record's node; the level's commands (New for its types)
  stand in the view's ActionList, which the tab bar shows.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:param name="sitemapLevelId" select="''"/>

    <xsl:template match="/*">
        <xsl:variable name="level" select="(//Level[@id = $sitemapLevelId])[1]"/>
        <!-- a list stores nothing when it closes -->
        <VBox title="{$level/@name}" onclose="none">
            <Label text="{$level/@name}" fontSize="18" fontWeight="bold"/>
            <xsl:choose>
                <xsl:when test="$level/ColumnMetaData">
                    <ScrollBox>
                        <Table id="table-{$level/@id}" sortBy="description" columnControl="true">
                            <xsl:apply-templates select="$level/*[not(self::Action)]"/>
                        </Table>
                    </ScrollBox>
                </xsl:when>
                <xsl:otherwise><xsl:copy-of select="$level/*[not(self::Action)]"/></xsl:otherwise>
            </xsl:choose>
            <ActionList id="page-actions">
                <xsl:copy-of select="$level/Action"/>
            </ActionList>
        </VBox>
    </xsl:template>

    <!-- a column reads (and the search field matches) the field of its name -->
    <xsl:template match="ColumnMetaData[not(@path)]">
        <ColumnMetaData path="{@fieldName}"><xsl:copy-of select="@*|node()"/></ColumnMetaData>
    </xsl:template>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
</xsl:stylesheet>
