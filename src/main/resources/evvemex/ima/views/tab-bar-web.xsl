<?xml version="1.0" encoding="UTF-8"?>
<!--
  The tab bar of the main window as HTML for the browser view (Managed_window, ima.ui.tabs.web=true).
  Parameters (Managed_window.render_tab_bar): view_ids, view_names, customer_names, view_is_sticky
  (one entry a view of the page), view_id (the active view), search_value (its filtering), ui_context
  (the active view's document, or its current wizard level), history (whether the view has a history).
  A tab is a link "action:cmd_show_view?view_id=..", its close mark "action:cmd_close_view?view_id=..";
  the search field submits "action:cmd_filter?search_value=.."; the active view's actions (its Action
  elements outside tables and buttons; further attributes are the command's parameters) are links of
  their commands; "action:cmd_popup?id=.." shows the edit-action list and the history under the mouse.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:param name="view_ids" select="()"/>
  <xsl:param name="view_names" select="()"/>
  <xsl:param name="customer_names" select="()"/>
  <xsl:param name="view_is_sticky" select="()"/>
  <xsl:param name="view_id" select="''"/>
  <xsl:param name="search_value" select="''"/>
  <xsl:param name="ui_context" select="()"/>
  <xsl:param name="history" select="false()"/>

  <xsl:template match="/">
    <html>
      <head>
        <style>
          body { margin: 0; font-family: sans-serif; font-size: 12px; background: #e8ecf0; }
          td.tab { padding: 6px 12px; border-right: 1px solid #c0c8d0; }
          td.active { background: #ffffff; font-weight: bold; }
          td.bar { padding: 2px 8px; }
          a { color: #203040; text-decoration: none; }
        </style>
      </head>
      <body>
        <table cellspacing="0" cellpadding="4">
          <tr>
            <xsl:for-each select="$view_ids">
              <xsl:variable name="i" select="position()"/>
              <xsl:variable name="id" select="string(.)"/>
              <xsl:variable name="customer" select="string($customer_names[$i])"/>
              <td class="tab{if ($id = string($view_id)) then ' active' else ''}">
                <a href="action:cmd_show_view?view_id={encode-for-uri($id)}">
                  <xsl:value-of select="string($view_names[$i])"/>
                  <xsl:if test="$customer != ''">
                    <xsl:value-of select="concat(' &#x2013; ', $customer)"/>
                  </xsl:if>
                </a>
                <xsl:if test="not(string($view_is_sticky[$i]) = 'true')">
                  <a href="action:cmd_close_view?view_id={encode-for-uri($id)}" title="Schlie&#xDF;en">&#xA0;&#xA0;&#xD7;&#xA0;</a>
                </xsl:if>
              </td>
            </xsl:for-each>
          </tr>
        </table>
        <table cellspacing="0" cellpadding="4">
          <tr>
            <td class="bar">
              <form action="action:cmd_filter" method="get">
                <input type="text" name="search_value" size="24" value="{$search_value}"/>
              </form>
            </td>
            <xsl:for-each select="$ui_context/descendant-or-self::Action[@command][not(ancestor::Table | ancestor::RelationTable | ancestor::Button)]">
              <xsl:variable name="parameters" select="@* except (@command, @name, @id)"/>
              <td class="bar">
                <a href="action:{@command}{if ($parameters) then '?' else ''}{string-join(for $p in $parameters return concat(local-name($p), '=', encode-for-uri($p)), '&amp;')}">
                  <xsl:value-of select="(@name, @command)[normalize-space()][1]"/>
                </a>
              </td>
            </xsl:for-each>
            <td class="bar"><a href="action:cmd_popup?id=edit-action">Bearbeiten &#x25BE;</a></td>
            <xsl:if test="$history">
              <td class="bar"><a href="action:cmd_popup?id=history_action_list">Verlauf &#x25BE;</a></td>
            </xsl:if>
          </tr>
        </table>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
