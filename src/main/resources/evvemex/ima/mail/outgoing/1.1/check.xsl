<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of outgoing mails: that of all mails, the customer the receiver of a mail that names none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../1.1/check.xsl"/>
    <!-- a mail written about a customer (IMA_ui_node.create_outgoing: Person, Kunde) goes to that customer -->
    <xsl:variable name="default-receiver" select="(/*/References/Reference[@relation = ('Person', 'Kunde')][normalize-space(@id) != ''])[1]"/>
    <!-- a new mail that names no one ("Neue E-Mail", "Neu" in a bulk mail's mails) gets a receiver to type in -->
    <xsl:variable name="blank-receiver" as="element()"><Receiver type="to" custom="true"/></xsl:variable>
    <!-- a new mail of a bulk mail ("Neu" in its mails) is, as those the bulk mail is made with, transient and checked:
         the mails its "Vorlage anwenden" and "Senden" take -->
    <xsl:template match="/*[normalize-space(@state) = ''][References/Reference[@relation = 'Bulk']]">
        <xsl:variable name="checked"><xsl:next-match/></xsl:variable>
        <xsl:for-each select="$checked/*">
            <xsl:copy><xsl:copy-of select="@*"/><xsl:attribute name="state">transient</xsl:attribute><xsl:copy-of select="node() except Checked"/><Checked>yes</Checked></xsl:copy>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
