<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared named templates of the record views (fuml): a field bound to the record's node, a unique relation's field, a relation list. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:param name="wizard_level" select="''"/>

    <!-- one labelled text field, bound to /Entity/name; a field the check marked incomplete is shown so; a date
         field is a DatePanel (its binding keeps 12.03.1970 as 1970-03-12) -->
    <xsl:template name="field">
        <xsl:param name="name"/>
        <xsl:param name="caption" select="$name"/>
        <xsl:param name="required" select="false()"/>
        <xsl:param name="date" select="false()"/>
        <xsl:variable name="node" select="/*/*[local-name() = $name]"/>
        <Label text="{$caption}{if ($required) then ' *' else ''}"/>
        <xsl:element name="{if ($date) then 'DatePanel' else 'TextField'}">
            <xsl:attribute name="id" select="concat('field-', $name)"/>
            <xsl:attribute name="path" select="concat('/', local-name(/*), '/', $name)"/>
            <xsl:if test="$node/@complete = 'false'">
                <xsl:attribute name="tooltip" select="'Pflichtfeld'"/>
                <xsl:attribute name="background" select="'#ffe0e0'"/>
            </xsl:if>
            <xsl:value-of select="$node"/>
        </xsl:element>
    </xsl:template>

    <!-- one labelled field of a unique relation of this record: the related record's name; a click on the
         empty field or the lens chooses one of the records of the collection (Relation_field) -->
    <xsl:template name="relation_field">
        <xsl:param name="name"/>
        <xsl:param name="caption" select="$name"/>
        <xsl:param name="entity"/>
        <Label text="{$caption}"/>
        <RelationField id="relation-{$name}" relation="{$name}">
            <InsertQuery>collection('ima/<xsl:value-of select="$entity"/>')//<xsl:value-of select="$entity"/>[@id]</InsertQuery>
            <Value><xsl:value-of select="for $id in References/Reference[@relation = $name][1]/@id return document(string($id))/*/Name"/></Value>
        </RelationField>
    </xsl:template>

    <!-- the records of one relation of this record (the table brings its commands: insert, open, delete) -->
    <xsl:template name="relation">
        <xsl:param name="name"/>
        <!-- field=caption; the table reads a field of each related record by its name -->
        <xsl:param name="columns" select="('description=Bezeichnung', 'lastChange=Ge&#xE4;ndert')"/>
        <!-- a relation kept on the other side: the records of that type pointing here under the foreign name (or names);
             one kept in this record's references (no foreign name): its records of that type are chosen by Einfuegen -->
        <xsl:param name="entity" select="''"/>
        <xsl:param name="foreign" select="''"/>
        <!-- the configuration of the records the relation takes (its reference's config): Einfuegen lists those alone,
             the chooser takes its columns from the first record -->
        <xsl:param name="config" select="''"/>
        <GridPanel>
            <GridPanel.RowDef><Row height="fill"/></GridPanel.RowDef>
            <RelationTable name="{$name}" GridPanel.Fill="both">
                <xsl:if test="$entity != '' and $foreign = ''">
                    <InsertQuery><r>{collection('ima/<xsl:value-of select="$entity"/>')//<xsl:value-of select="$entity"/>[@id]<xsl:if test="$config != ''">[@config = '<xsl:value-of select="$config"/>']</xsl:if>}</r></InsertQuery>
                </xsl:if>
                <xsl:if test="$entity != '' and $foreign != ''">
                    <!-- one result element holding the records (the table's rows are /*/*); the lists of a
                         customer's contracts, notes and documents in the form SQLTranslator knows -->
                    <xsl:variable name="id" select="string(/*/@id)"/>
                    <xsl:variable name="q">'</xsl:variable>
                    <query><r><xsl:value-of select="concat('{',
                        if ($entity = 'Contract' and $foreign = 'Kunde') then concat('for $r in&#10; collection(', $q, 'ima/Contract', $q, ')/Contract[References/Reference[@id=', $q, $id, $q, '][@relation=', $q, 'Kunde', $q, ']][Status=(', $q, 'antrag', $q, ',', $q, 'vertrag', $q, ',', $q, 'anfrage', $q, ')][not(Gekuendigt) or Gekuendigt=', $q, $q, ']&#10; order by $r/Status return $r')
                        else if ($entity = 'Note' and $foreign = 'Kunde') then concat('for $r in&#10; collection(', $q, 'ima/Note', $q, ')/Note[References/Reference[@id=', $q, $id, $q, '][@relation=', $q, 'Kunde', $q, ']]&#10; order by $r/Datum descending return $r')
                        else if ($entity = 'Document' and $foreign = 'Kunde') then concat('for $r in collection(', $q, 'ima/Document', $q, ')/Document&#10; [References/Reference[@relation=', $q, 'Kunde', $q, '][@id=', $q, $id, $q, ']]&#10;&#10;return $r')
                        else concat('for $r in collection(', $q, 'ima/', $entity, $q, ')/', $entity, '[References/Reference[@relation=(', string-join(for $f in $foreign return concat($q, $f, $q), ','), ')][@id=', $q, $id, $q, ']] return $r'),
                        '}')"/></r></query>
                </xsl:if>
                <xsl:for-each select="$columns">
                    <Column path="{substring-before(., '=')}" caption="{substring-after(., '=')}"/>
                </xsl:for-each>
            </RelationTable>
        </GridPanel>
    </xsl:template>

    <!-- the customer's KIMA devices (KIMA/Device, registered by cmd_kima_new), each by its name (its ID until the
         device is activated) with its delete: cmd_kima_delete with the device's ID -->
    <xsl:template name="kima_devices">
        <xsl:if test="KIMA/Device">
            <TextPane id="kima-devices" contentType="text/html">
                <html><body><xsl:for-each select="KIMA/Device">
                    <p>KIMA-Ger&#xE4;t <xsl:value-of select="(Name[normalize-space()], ID)[1]"/>: <a href="action:cmd_kima_delete?device={encode-for-uri(ID)}">L&#xF6;schen</a></p>
                </xsl:for-each></body></html>
            </TextPane>
        </xsl:if>
    </xsl:template>

    <!-- the record's own commands: those of its UI node as buttons ('command=caption'), the program's
         actions that take parameters as links ('action:command?name=value=caption', Hyperlink_visit_listener) -->
    <xsl:template name="commands">
        <xsl:param name="commands" select="()"/>
        <xsl:param name="links" select="()"/>
        <xsl:if test="exists($commands)">
            <ButtonPanel>
                <xsl:for-each select="$commands">
                    <Button id="command-{substring-before(., '=')}" text="{substring-after(., '=')}" command="{substring-before(., '=')}"/>
                </xsl:for-each>
            </ButtonPanel>
        </xsl:if>
        <xsl:if test="exists($links)">
            <TextPane id="commands-links" contentType="text/html">
                <html><body><xsl:for-each select="$links">
                    <xsl:variable name="caption" select="tokenize(., '=')[last()]"/>
                    <a href="{substring(., 1, string-length(.) - string-length($caption) - 1)}"><xsl:value-of select="$caption"/></a>
                    <xsl:text> </xsl:text>
                </xsl:for-each></body></html>
            </TextPane>
        </xsl:if>
    </xsl:template>
</xsl:stylesheet>
