<?xml version="1.0" encoding="UTF-8"?>
<!-- Scoring.on_post_store: the customer takes over the household figures of its scoring ($scoring, the
     scoring record's root); everything else of the customer stays. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="scoring" select="()"/>
    <xsl:template match="/*">
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:copy-of select="node() except Scoring"/>
            <Scoring id="{$scoring/@id}">
                <xsl:copy-of select="$scoring/(Datum, Einkommen, Ausgaben, Vermoegen)"/>
            </Scoring>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
