<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the print choice: the record to print (print_context, kept in Context/@id)
     copied under Context, and the printings offered: the record's data sheet, then the printings the
     record itself lists (its Documents/Document, printed through the record: relation Kontext).
     Selected: printingIds (";" list) when given, else every printing. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="print_context" select="''"/>
    <xsl:param name="printingIds" select="''"/>

    <xsl:template match="/*">
        <xsl:variable name="id" select="(normalize-space($print_context)[. != ''], normalize-space(Context/@id))[1]"/>
        <xsl:variable name="record" select="if ($id != '') then document($id)/* else ()"/>
        <xsl:variable name="chosen" select="tokenize($printingIds, '[;,]')[normalize-space()]"/>
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="concat('Drucken: ', $record/@description)"/>
            <xsl:copy-of select="node() except (Context, Documents, References)"/>
            <Context id="{$id}"><xsl:copy-of select="$record"/></Context>
            <References>
                <xsl:copy-of select="References/Reference[not(@relation = 'Kontext')]"/>
                <xsl:if test="$id != ''"><Reference relation="Kontext" id="{$id}"/></xsl:if>
            </References>
            <Documents>
                <xsl:if test="$record">
                    <Document id="datenblatt" name="Datenblatt {$record/@description}" source="ida:pdf"
                              enabled="{empty($chosen) or 'datenblatt' = $chosen}"/>
                    <xsl:for-each select="$record/Documents/Document">
                        <Document id="{@id}" name="{@name}" source="relation:Kontext"
                                  enabled="{empty($chosen) or @id = $chosen}"/>
                    </xsl:for-each>
                </xsl:if>
            </Documents>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
