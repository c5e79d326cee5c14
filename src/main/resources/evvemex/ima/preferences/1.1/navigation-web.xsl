<?xml version="1.0" encoding="UTF-8"?>
<!--
  The navigation (template "navigation-web" of the application preferences, HTML): the pages of the
  main window, each a link that shows it (cmd_show_view with the page's id, the levels of the
  configuration's sitemap, evvemex/ima/config/1.1/check.xsl; each page offers New for its records in
  the tab bar). The browser routes the links (action:) to the commands. The named template
  "navigation" serves the other views too.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:variable name="pages">
        <group name="Kunden">
            <page id="customerPage" name="Kunden"/>
            <page id="contractPage" name="Vertr&#xE4;ge"/>
            <page id="damagePage" name="Sch&#xE4;den"/>
            <page id="notePage" name="Notizen und Beratungen"/>
            <page id="followupPage" name="Wiedervorlagen"/>
            <page id="documentPage" name="Archiv"/>
            <page id="viewsPage" name="Ansichten"/>
        </group>
        <group name="Post">
            <page id="inboxPage" name="Posteingang"/>
            <page id="outboxPage" name="Postausgang"/>
            <page id="bulkmailPage" name="Serienmails"/>
            <page id="templatePage" name="Vorlagen"/>
            <page id="newsPage" name="Nachrichten"/>
        </group>
        <group name="Bestand">
            <page id="productPage" name="Produkte"/>
            <page id="supplierPage" name="Anbieter"/>
            <page id="brokerPage" name="Vermittler"/>
            <page id="transferPage" name="INEX-&#xDC;bertragungen"/>
            <page id="depotPage" name="Depots"/>
            <page id="conflictPage" name="Konflikte"/>
        </group>
    </xsl:variable>

    <xsl:template match="/">
        <div class="navigation"><xsl:call-template name="navigation"/></div>
    </xsl:template>

    <xsl:template name="navigation">
        <table cellspacing="4">
            <tr valign="top">
                <xsl:for-each select="$pages/group">
                    <td>
                        <b><xsl:value-of select="@name"/></b>
                        <xsl:for-each select="page">
                            <br/><a href="action:cmd_show_view?id={@id}"><xsl:value-of select="@name"/></a>
                        </xsl:for-each>
                    </td>
                </xsl:for-each>
            </tr>
        </table>
    </xsl:template>
</xsl:stylesheet>
