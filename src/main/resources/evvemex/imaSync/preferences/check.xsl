<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the sync preferences: the document with every element the program reads
     and writes (ima.controller.IMA_sync_preferences, the messaging configurations of the sync),
     values kept, missing or empty ones added with their default. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <!-- its template "merge" -->
    <xsl:import href="../../ima/preferences/1.1/check.xsl"/>

    <xsl:variable name="skeleton">
        <ImaSync>
            <Invedaweb>
                <User/>
                <Password/>
                <SyncKey/>
                <Token/>
                <Sync>no</Sync>
                <SyncInterval>hourly</SyncInterval>
                <CustomSyncInterval>60</CustomSyncInterval>
                <SkipSyncWelcome>no</SkipSyncWelcome>
            </Invedaweb>
        </ImaSync>
    </xsl:variable>

    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="'Synchronisation'"/>
            <xsl:call-template name="merge">
                <xsl:with-param name="have" select="."/>
                <xsl:with-param name="want" select="$skeleton/ImaSync"/>
            </xsl:call-template>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
