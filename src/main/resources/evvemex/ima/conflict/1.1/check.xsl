<?xml version="1.0" encoding="UTF-8"?>
<!-- The model transform of a sync conflict (Managed_document_sync_source.storeConflict2): the
     server's version in RemoteDocument, the local document it differs from in LocalDocument/@id
     (the same record, so the id of the server's version where none is set yet) and its Reference
     of the relation LocalDocument, the description "Konflikt: ..." of the record; EditedFields kept. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <xsl:variable name="remote" select="RemoteDocument/*[1]"/>
        <xsl:variable name="local_id" select="string((LocalDocument/@id[normalize-space()], $remote/@id)[1])"/>
        <xsl:copy>
            <xsl:copy-of select="@* except @description"/>
            <xsl:attribute name="description" select="if (normalize-space(@description)) then @description else if ($remote) then concat('Konflikt: ', $remote/@description) else ''"/>
            <LocalDocument id="{$local_id}"/>
            <RemoteDocument><xsl:copy-of select="RemoteDocument/@*, $remote"/></RemoteDocument>
            <xsl:copy-of select="* except (LocalDocument, RemoteDocument, References)"/>
            <References>
                <xsl:copy-of select="References/Reference[not(@relation = 'LocalDocument')]"/>
                <xsl:if test="$local_id != ''"><Reference relation="LocalDocument" id="{$local_id}"/></xsl:if>
            </References>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
