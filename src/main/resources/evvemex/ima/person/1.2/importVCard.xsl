<?xml version="1.0" encoding="UTF-8"?>
<!-- Import_handler.import_vcard: one vCard (xCard, RFC 6351, as ez-vcard writes it) becomes a new Person record. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:v="urn:ietf:params:xml:ns:vcard-4.0" exclude-result-prefixes="v">
    <xsl:param name="xml"/>

    <xsl:template match="/">
        <xsl:apply-templates select="(//v:vcard)[1]"/>
    </xsl:template>

    <xsl:template match="v:vcard">
        <xsl:variable name="stamp" select="format-dateTime(current-dateTime(), '[Y0001][M01][D01][H01][m01][s01][f001]')"/>
        <xsl:variable name="key" select="replace(string-join((v:uid/*, v:n/v:surname, v:fn/v:text)[normalize-space()][1], ''), '[^A-Za-z0-9]', '')"/>
        <xsl:variable name="adr" select="(v:adr[.//v:type/v:text/lower-case(.) = 'home'], v:adr)[1]"/>
        <xsl:variable name="street" select="normalize-space(string-join($adr/v:street, ' '))"/>
        <Person id="/db/ima/Person/vcard-{$stamp}-{$key}{generate-id()}.xml" config="evvemex/ima/person/1.2/config.xml">
            <Titel><xsl:value-of select="v:n/v:prefix[1]"/></Titel>
            <Vorname><xsl:value-of select="(v:n/v:given, substring-before(v:fn/v:text, ' '))[normalize-space()][1]"/></Vorname>
            <Name><xsl:value-of select="(v:n/v:surname, v:fn/v:text, v:org/v:text)[normalize-space()][1]"/></Name>
            <Geboren><xsl:value-of select="replace(string(v:bday/(v:date, v:date-time, v:text)[1]), '^(\d{4})-?(\d{2})-?(\d{2}).*$', '$1-$2-$3')"/></Geboren>
            <Beruf><xsl:value-of select="v:title/v:text[1]"/></Beruf>
            <!-- "Musterweg 12" gives street and house number -->
            <Strasse><xsl:value-of select="if (matches($street, '^.+\s\d+\s*[a-zA-Z]?$')) then replace($street, '^(.+)\s(\d+\s*[a-zA-Z]?)$', '$1') else $street"/></Strasse>
            <Hausnummer><xsl:value-of select="if (matches($street, '^.+\s\d+\s*[a-zA-Z]?$')) then replace($street, '^(.+)\s(\d+\s*[a-zA-Z]?)$', '$2') else ''"/></Hausnummer>
            <Adresszusatz><xsl:value-of select="$adr/v:ext[1]"/></Adresszusatz>
            <PLZ><xsl:value-of select="$adr/v:code[1]"/></PLZ>
            <Ort><xsl:value-of select="$adr/v:locality[1]"/></Ort>
            <Bundesland><xsl:value-of select="$adr/v:region[1]"/></Bundesland>
            <Land><xsl:value-of select="$adr/v:country[1]"/></Land>
            <Telefon-Privat><xsl:value-of select="replace((v:tel[not(.//v:type/v:text/lower-case(.) = 'cell')]/(v:uri, v:text))[1], '^tel:', '')"/></Telefon-Privat>
            <Handy><xsl:value-of select="replace((v:tel[.//v:type/v:text/lower-case(.) = 'cell']/(v:uri, v:text))[1], '^tel:', '')"/></Handy>
            <Email><xsl:value-of select="v:email/v:text[1]"/></Email>
            <Web><xsl:value-of select="v:url/v:uri[1]"/></Web>
            <Comment><xsl:value-of select="v:note/v:text[1]"/></Comment>
        </Person>
    </xsl:template>
</xsl:stylesheet>
