<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a sync conflict (fuml): each field in which the server's version differs from the local
     document, both values, and the link that takes over the server's value (or undoes it) through
     cmd_edit_conflict_field (parameter path); the links that solve the conflict through
     cmd_handle_conflict (keep the local document with the fields taken over, or the server's version) -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="conflict" select="."/>
        <xsl:variable name="local" select="if (normalize-space(LocalDocument/@id)) then document(normalize-space(LocalDocument/@id))/* else ()"/>
        <VBox>
            <Label text="{@description}" font="bold 14"/>
            <TextPane id="conflict-fields" contentType="text/html" editable="false">
                <table>
                    <tr><th>Feld</th><th>Lokal</th><th>Server</th><th/></tr>
                    <xsl:for-each select="RemoteDocument/*/*[not(*)][not(local-name() = ('Temp'))]">
                        <xsl:variable name="path" select="concat('/', local-name(..), '/', local-name())"/>
                        <xsl:variable name="mine" select="string($local/*[local-name() = local-name(current())])"/>
                        <xsl:variable name="edited" select="$conflict/EditedFields/Field[@path = $path]"/>
                        <xsl:if test="$edited or $mine != string(.)">
                            <tr>
                                <td><xsl:value-of select="local-name()"/></td>
                                <td><xsl:value-of select="$mine"/></td>
                                <td><xsl:value-of select="."/></td>
                                <td>
                                    <xsl:if test="not($edited/@readonly = 'true')">
                                        <a href="action:cmd_edit_conflict_field?path={encode-for-uri($path)}">
                                            <xsl:value-of select="if ($edited) then 'R&#xFC;ckg&#xE4;ngig' else '&#xDC;bernehmen'"/>
                                        </a>
                                    </xsl:if>
                                </td>
                            </tr>
                        </xsl:if>
                    </xsl:for-each>
                </table>
                <p>
                    <a href="action:cmd_handle_conflict?Subaction=cmd_save_conflict&amp;keep_local={encode-for-uri(@id)}">Lokale Daten behalten</a>
                    <xsl:text> | </xsl:text>
                    <a href="action:cmd_handle_conflict?Subaction=cmd_save_conflict&amp;keep_remote={encode-for-uri(@id)}">Daten vom Server &#xFC;bernehmen</a>
                </p>
            </TextPane>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
