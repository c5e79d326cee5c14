<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of the restore dialog: the backups (.iba files) of the folder BackupPath, newest
     first (Backups/File[@name]); Backup is the newest one until one is chosen -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="folder" select="normalize-space(BackupPath)"/>
        <xsl:variable name="names" as="xs:string*" xmlns:xs="http://www.w3.org/2001/XMLSchema">
            <xsl:if test="$folder != ''">
                <!-- a folder that does not exist (or can't be read) holds no backups -->
                <xsl:try>
                    <xsl:perform-sort select="for $uri in uri-collection(concat(replace(resolve-uri(concat(replace($folder, '\\', '/'), '/'), 'file:///'), ' ', '%20'), '?select=*.iba'))
                                              return replace(tokenize(string($uri), '/')[last()], '%20', ' ')">
                        <xsl:sort select="." order="descending"/>
                    </xsl:perform-sort>
                    <xsl:catch/>
                </xsl:try>
            </xsl:if>
        </xsl:variable>
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:copy-of select="node() except (Backups, Backup)"/>
            <Backups>
                <xsl:for-each select="$names"><File name="{.}"/></xsl:for-each>
            </Backups>
            <Backup><xsl:value-of select="if (Backup = $names) then Backup else $names[1]"/></Backup>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
