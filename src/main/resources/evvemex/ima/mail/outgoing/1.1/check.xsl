<?xml version="1.0" encoding="UTF-8"?>
<!-- the model transform of outgoing mails: that of all mails, the customer the receiver of a mail that names none -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="../../1.1/check.xsl"/>
    <!-- a mail written about a customer (IMA_ui_node.create_outgoing: Person, Kunde) goes to that customer -->
    <xsl:variable name="default-receiver" select="(/*/References/Reference[@relation = ('Person', 'Kunde')][normalize-space(@id) != ''])[1]"/>
    <!-- a new mail that names no one ("Neue E-Mail", "Neu" in a bulk mail's mails) gets a receiver to type in -->
    <xsl:variable name="blank-receiver" as="element()"><Receiver type="to" custom="true"/></xsl:variable>
</xsl:stylesheet>
