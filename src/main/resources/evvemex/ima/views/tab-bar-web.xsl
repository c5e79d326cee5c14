<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tab bar of the main window as HTML for the browser view (Managed_window, ima.ui.tabs.web=true).
  Parameters (Managed_window.render_tab_bar): view_ids, view_names, customer_names, view_is_sticky
  (one entry a view of the page), view_id (the active view), search_value.
  A tab is a link "action:cmd_show_view?id=..", its close mark "action:cmd_close_view?id=..".
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:param name="view_ids" select="()"/>
  <xsl:param name="view_names" select="()"/>
  <xsl:param name="customer_names" select="()"/>
  <xsl:param name="view_is_sticky" select="()"/>
  <xsl:param name="view_id" select="''"/>

  <xsl:template match="/">
    <html>
      <head>
        <style>
          body { margin: 0; font-family: sans-serif; font-size: 12px; background: #e8ecf0; }
          td.tab { padding: 6px 12px; border-right: 1px solid #c0c8d0; }
          td.active { background: #ffffff; font-weight: bold; }
          a { color: #203040; text-decoration: none; }
        </style>
      </head>
      <body>
        <table cellspacing="0" cellpadding="0">
          <tr>
            <xsl:for-each select="$view_ids">
              <xsl:variable name="i" select="position()"/>
              <xsl:variable name="id" select="string(.)"/>
              <xsl:variable name="customer" select="string($customer_names[$i])"/>
              <td class="tab{if ($id = string($view_id)) then ' active' else ''}">
                <a href="action:cmd_show_view?id={encode-for-uri($id)}">
                  <xsl:value-of select="string($view_names[$i])"/>
                  <xsl:if test="$customer != ''">
                    <xsl:value-of select="concat(' &#x2013; ', $customer)"/>
                  </xsl:if>
                </a>
                <xsl:if test="not(string($view_is_sticky[$i]) = 'true')">
                  <xsl:text> </xsl:text>
                  <a href="action:cmd_close_view?id={encode-for-uri($id)}" title="Schlie&#xDF;en">&#xD7;</a>
                </xsl:if>
              </td>
            </xsl:for-each>
          </tr>
        </table>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
