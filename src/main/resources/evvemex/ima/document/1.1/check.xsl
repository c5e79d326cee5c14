<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of Document records: description from Name (or Source); required fields: Name; its
     printing (Documents/Document) the archived file itself (its latest revision), as a mail's attachment prints it -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../views/style/check.xsl"/>
    <!-- an archived printout (IMA_printing) is named by its printing (Source) -->
    <xsl:template match="/*" mode="description">
        <xsl:value-of select="(Name, Source)[normalize-space()][1]"/>
    </xsl:template>
    <xsl:template match="/*/Name[not(normalize-space())][../Source[normalize-space()]]">
        <Name><xsl:value-of select="../Source"/></Name>
    </xsl:template>
    <xsl:template match="/*" mode="required">
        <xsl:call-template name="required"><xsl:with-param name="name" select="'Name'"/></xsl:call-template>
    </xsl:template>
    <xsl:template match="/*" mode="skeleton">
        <xsl:sequence select="('Typ', 'FileType', 'Dateipfad', 'Datum', 'Version', 'Comment')"/>
    </xsl:template>
    <xsl:template match="/*">
        <xsl:variable name="checked"><xsl:next-match/></xsl:variable>
        <xsl:for-each select="$checked/*">
            <xsl:copy>
                <xsl:copy-of select="@*, node() except Documents"/>
                <Documents><Document id="datei" name="{Name}" source="revision:document={@id}{(Revisions/Revision[@revision != ''])[last()]/concat(':version=', @revision)}"/></Documents>
            </xsl:copy>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
