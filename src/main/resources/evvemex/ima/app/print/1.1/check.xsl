<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the print choice: the record to print (print_context, kept in Context/@id)
     copied under Context, and the printings offered: the record's data sheet, then the printings the
     record itself lists (its Documents/Document, printed through the record: relation Kontext), then
     the Maklervertrag and Maklervollmacht of the customer (the record itself or its Kunde: relation Kunde).
     Selected: printingIds (";" list) when given, else every printing, until chosen in the view. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="print_context" select="''"/>
    <xsl:param name="printingIds" select="''"/>

    <xsl:template match="/*">
        <xsl:variable name="id" select="(normalize-space($print_context)[. != ''], normalize-space(Context/@id))[1]"/>
        <xsl:variable name="record" select="if ($id != '') then document($id)/* else ()"/>
        <xsl:variable name="chosen" select="tokenize($printingIds, '[;,]')[normalize-space()]"/>
        <xsl:variable name="kunde" select="if ($record/(self::Person, self::Company)) then $record else for $k in $record/References/Reference[@relation = 'Kunde'][1]/@id return document(string($k))/*"/>
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="concat('Drucken: ', $record/@description)"/>
            <xsl:copy-of select="node() except (Context, Documents, References)"/>
            <Context id="{$id}"><xsl:copy-of select="$record"/></Context>
            <References>
                <xsl:copy-of select="References/Reference[not(@relation = ('Kontext', 'Kunde'))]"/>
                <xsl:if test="$id != ''"><Reference relation="Kontext" id="{$id}"/></xsl:if>
                <xsl:for-each select="$kunde"><Reference relation="Kunde" id="{@id}"/></xsl:for-each>
            </References>
            <xsl:variable name="old" select="Documents"/>
            <xsl:variable name="offered">
                <xsl:if test="$record">
                    <Document id="datenblatt" name="Datenblatt {$record/@description}" source="ida:pdf"
                              enabled="{empty($chosen) or 'datenblatt' = $chosen}"/>
                    <xsl:for-each select="$record/Documents/Document">
                        <Document id="{@id}" name="{@name}" source="relation:Kontext"
                                  enabled="{empty($chosen) or @id = $chosen}"/>
                    </xsl:for-each>
                    <xsl:for-each select="$kunde">
                        <Document id="maklervertrag" name="Maklervertrag" source="relation:Kunde" enabled="{empty($chosen) or 'maklervertrag' = $chosen}"/>
                        <Document id="maklervollmacht" name="Maklervollmacht" source="relation:Kunde" enabled="{empty($chosen) or 'maklervollmacht' = $chosen}"/>
                    </xsl:for-each>
                </xsl:if>
            </xsl:variable>
            <Documents>
                <!-- each keeps the choice made in the view (Enabled, which its check box writes) -->
                <xsl:for-each select="$offered/Document">
                    <xsl:variable name="enabled" select="((for $e in $old/Document[@id = current()/@id]/Enabled[. = ('yes', 'no')] return $e = 'yes'), @enabled = 'true')[1]"/>
                    <Document enabled="{$enabled}"><xsl:copy-of select="@* except @enabled"/><Enabled><xsl:value-of select="if ($enabled) then 'yes' else 'no'"/></Enabled></Document>
                </xsl:for-each>
            </Documents>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
