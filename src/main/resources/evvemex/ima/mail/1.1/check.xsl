<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of the mail types: the receivers (Receiver type="to|cc|bcc" id address) from the
     Receiver_* references of the mail (their documents' mail address and name) beside the receivers typed
     in by hand (custom="true"); with "use-template" the mail's Template gives Subject and Body, its
     {Field} placeholders filled from the mail's first receiver (else its customer). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">

    <xsl:param name="use-template" select="false()"/>

    <xsl:variable name="mail" select="/*"/>
    <xsl:variable name="template" select="if (xs:boolean($use-template) and normalize-space($mail/Template) != '')
                                          then document(normalize-space($mail/Template))/* else ()"/>
    <!-- the receiver of a mail that names none (the outgoing mail's check: the customer it is about) -->
    <xsl:variable name="default-receiver" select="()"/>
    <!-- the receiver element of a mail that names none (the outgoing mail's: one to type in) -->
    <xsl:variable name="blank-receiver" select="()"/>
    <xsl:variable name="contact"
                  select="($mail/References/Reference[@relation = ('Receiver_to', 'Kunde', 'Person')][normalize-space(@id) != ''])[1]/document(normalize-space(@id))/*"/>

    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:variable name="subject">
                <xsl:choose>
                    <xsl:when test="$template"><xsl:apply-templates select="$template/Subject/node()" mode="fill"/></xsl:when>
                    <!-- an incoming mail's subject is its Betreff -->
                    <xsl:otherwise><xsl:value-of select="(Subject[normalize-space()], Betreff)[1]"/></xsl:otherwise>
                </xsl:choose>
            </xsl:variable>
            <xsl:attribute name="description" select="$subject"/>
            <xsl:apply-templates select="node() except (Receiver, Subject, Body, Context_Message)"/>
            <xsl:variable name="receivers" select="References/Reference[starts-with(@relation, 'Receiver_')][normalize-space(@id) != '']"/>
            <xsl:for-each select="if ($receivers or Receiver[@custom = 'true']) then $receivers else $default-receiver">
                <xsl:variable name="receiver" select="document(normalize-space(@id))/*"/>
                <Receiver type="{if (starts-with(@relation, 'Receiver_')) then substring-after(@relation, '_') else 'to'}" id="{@id}"
                          address="{normalize-space($receiver/Email)}">
                    <xsl:copy-of select="$mail/Receiver[@id = current()/@id]/@sended"/>
                    <xsl:value-of select="string-join(($receiver/Titel, $receiver/Vorname, $receiver/Name)[normalize-space()], ' ')"/>
                </Receiver>
            </xsl:for-each>
            <!-- a receiver typed in: its text is the address the mail is sent to -->
            <xsl:for-each select="Receiver[@custom = 'true']">
                <Receiver address="{normalize-space(.)}"><xsl:copy-of select="@* except @address, node()"/></Receiver>
            </xsl:for-each>
            <!-- the element a sent mail's time is written to (@sended), when the server picks the receiver -->
            <xsl:if test="not($receivers or Receiver[@custom = 'true'] or $default-receiver)">
                <Receiver><xsl:copy-of select="$blank-receiver/@*, Receiver[not(@id)]/@sended"/></Receiver>
            </xsl:if>
            <xsl:choose>
                <xsl:when test="$template">
                    <Subject><xsl:value-of select="$subject"/></Subject>
                    <Body><xsl:apply-templates select="$template/Body/node()" mode="fill"/></Body>
                </xsl:when>
                <xsl:otherwise>
                    <Subject><xsl:copy-of select="Subject/(@*, node())"/></Subject>
                    <!-- a mail written by the program for a context (Context_Message: a redeployment's, a
                         customer's access data) has that text as its body -->
                    <xsl:for-each select="(Body[node()], Context_Message[node()], Body)[1]">
                        <Body><xsl:copy-of select="@*, node()"/></Body>
                    </xsl:for-each>
                    <!-- a new mail has the Body its view's text is bound to (an incoming mail's text is its Inhalt) -->
                    <xsl:if test="not(Body or Context_Message[node()] or Inhalt)"><Body/></xsl:if>
                </xsl:otherwise>
            </xsl:choose>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <!-- the template's text with each {Field} replaced by that field of the receiver -->
    <xsl:template match="@*|*" mode="fill">
        <xsl:copy><xsl:apply-templates select="@*|node()" mode="fill"/></xsl:copy>
    </xsl:template>
    <xsl:template match="text()" mode="fill">
        <xsl:analyze-string select="." regex="\{{([\w\-]+)\}}">
            <xsl:matching-substring>
                <xsl:value-of select="$contact/*[local-name() = regex-group(1)]"/>
            </xsl:matching-substring>
            <xsl:non-matching-substring><xsl:value-of select="."/></xsl:non-matching-substring>
        </xsl:analyze-string>
    </xsl:template>
</xsl:stylesheet>
