<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the preferences: the document with every element the program reads and
     writes in place (ima.controller.Preferences, Preferences_ui, net.evvemex.ima.gui.node.Preferences_ui_node),
     values kept, missing or empty ones added with their default. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:variable name="skeleton">
        <Preferences>
            <Welcome_confirmed/>
            <Use_Password>no</Use_Password>
            <Password/>
            <Classic_mode>false</Classic_mode>
            <Current_broker/>
            <PaperPath/>
            <DownloadPapersAtStart>false</DownloadPapersAtStart>
            <Backup>true</Backup>
            <SMTP>false</SMTP>
            <Email>
                <Account>
                    <SMTPEmail/>
                    <SMTPUser/>
                    <SMTPPassword/>
                    <SMTPHost/>
                    <SMTPPort>587</SMTPPort>
                    <Protocol>starttls</Protocol>
                    <Connection_type>email</Connection_type>
                    <Connected>false</Connected>
                    <Connection_error/>
                    <Broker_bcc>false</Broker_bcc>
                </Account>
            </Email>
            <Temp>
                <Username/>
                <Password/>
                <Password1/>
                <Email><Account><SMTPPasswordPlain/></Account></Email>
            </Temp>
        </Preferences>
    </xsl:variable>

    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="'Einstellungen'"/>
            <xsl:call-template name="merge">
                <xsl:with-param name="have" select="."/>
                <xsl:with-param name="want" select="$skeleton/Preferences"/>
            </xsl:call-template>
        </xsl:copy>
    </xsl:template>

    <!-- the children of $have, then each child of $want that $have lacks (with its default) -->
    <xsl:template name="merge">
        <xsl:param name="have"/>
        <xsl:param name="want"/>
        <xsl:for-each select="$have/node()">
            <xsl:variable name="name" select="local-name()"/>
            <xsl:choose>
                <xsl:when test="self::* and $want/*[local-name() = $name]/*">
                    <xsl:copy>
                        <xsl:copy-of select="@*"/>
                        <xsl:call-template name="merge">
                            <xsl:with-param name="have" select="."/>
                            <xsl:with-param name="want" select="$want/*[local-name() = $name]"/>
                        </xsl:call-template>
                    </xsl:copy>
                </xsl:when>
                <!-- an empty field (as a new document has it) gets its default -->
                <xsl:when test="self::* and not(node()) and normalize-space($want/*[local-name() = $name][not(*)])">
                    <xsl:copy><xsl:copy-of select="@*"/><xsl:value-of select="$want/*[local-name() = $name]"/></xsl:copy>
                </xsl:when>
                <xsl:otherwise><xsl:copy-of select="."/></xsl:otherwise>
            </xsl:choose>
        </xsl:for-each>
        <xsl:copy-of select="$want/*[not(local-name() = $have/*/local-name())]"/>
    </xsl:template>
</xsl:stylesheet>
