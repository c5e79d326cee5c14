<?xml version="1.0" encoding="UTF-8"?>
<!-- the data sheet of a record (formatter pdf of the print choice, and of each record type printed
     with its data sheet: step 1): its title and each filled field as a line, a mail's Body (markup) one line
     a paragraph, labelled on its first: <Sheet title=".."><Line label="..">value</Line>...</Sheet> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <xsl:variable name="record" select="(/Print/Context/*[1], /*)[1]"/>
        <Sheet title="{$record/@description}" caption="{local-name($record)}">
            <xsl:for-each select="$record/(*[not(*)], Body//p)[normalize-space()][not(local-name() = ('Temp', 'Seal'))]">
                <Line label="{if (not(self::p)) then local-name() else if (preceding-sibling::p[normalize-space()]) then '' else 'Body'}"><xsl:value-of select="."/></Line>
            </xsl:for-each>
        </Sheet>
    </xsl:template>
</xsl:stylesheet>
