<?xml version="1.0" encoding="UTF-8"?>
<!-- Import_handler.import_archive_document: a file dropped on a view becomes an archive Document record
     (Archive_document stores the file itself when it is stored). Input: an empty <Document/>. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="file_name" select="''"/>
    <xsl:param name="file_type" select="''"/>
    <xsl:param name="absolute_filepath" select="''"/>
    <!-- the record the archive view shows (a customer, or a contract, damage, object, ...), if any -->
    <xsl:param name="object" select="()"/>

    <xsl:template match="/">
        <xsl:variable name="path" select="string($absolute_filepath)"/>
        <xsl:variable name="owner" select="($object/descendant-or-self::*[@id][1])[1]"/>
        <xsl:variable name="stamp" select="format-dateTime(current-dateTime(), '[Y0001][M01][D01][H01][m01][s01][f001]')"/>
        <Document id="/db/ima/Document/import-{$stamp}-{replace($file_name, '[^A-Za-z0-9]', '')}.xml"
                  config="evvemex/ima/document/1.1/config.xml" type="external">
            <Name><xsl:value-of select="$file_name"/></Name>
            <Typ>Import</Typ>
            <FileType><xsl:value-of select="lower-case($file_type)"/></FileType>
            <Dateipfad><xsl:value-of select="$path"/></Dateipfad>
            <DataSource><xsl:value-of select="$path"/></DataSource>
            <Datum><xsl:value-of select="format-date(current-date(), '[Y0001]-[M01]-[D01]')"/></Datum>
            <Checksum><Method/><Value/></Checksum>
            <Revisions/>
            <References>
                <xsl:if test="$owner">
                    <Reference relation="{if (local-name($owner) = ('Person', 'Company')) then 'Kunde' else 'Objekt'}" id="{$owner/@id}"/>
                </xsl:if>
            </References>
        </Document>
    </xsl:template>
</xsl:stylesheet>
