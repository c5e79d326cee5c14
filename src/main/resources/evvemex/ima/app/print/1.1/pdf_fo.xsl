<?xml version="1.0" encoding="UTF-8"?>
<!-- the data sheet of a record (formatter pdf of the print choice, step 2): XSL-FO for FOP, A4 -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <xsl:template match="/Sheet">
        <fo:root>
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="10pt">
                    <fo:block font-size="16pt" font-weight="bold" space-after="8mm"><xsl:value-of select="@title"/></fo:block>
                    <fo:table table-layout="fixed" width="100%">
                        <fo:table-column column-width="50mm"/>
                        <fo:table-column column-width="proportional-column-width(1)"/>
                        <fo:table-body>
                            <fo:table-row><fo:table-cell><fo:block/></fo:table-cell><fo:table-cell><fo:block/></fo:table-cell></fo:table-row>
                            <xsl:for-each select="Line">
                                <fo:table-row>
                                    <fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="@label"/></fo:block></fo:table-cell>
                                    <fo:table-cell><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
                                </fo:table-row>
                            </xsl:for-each>
                        </fo:table-body>
                    </fo:table>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>
</xsl:stylesheet>
