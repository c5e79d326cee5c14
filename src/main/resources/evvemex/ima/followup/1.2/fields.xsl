<?xml version="1.0" encoding="UTF-8"?>
<!-- the fields of FollowUp records that the sync compares when it solves a conflict -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <fields>
            <conflict>
                <field path="/FollowUp/Betreff"/>
                <field path="/FollowUp/Wiedervorlage"/>
                <field path="/FollowUp/Status"/>
                <field path="/FollowUp/Comment"/>
                <field path="/FollowUp/Template"/>
            </conflict>
        </fields>
    </xsl:template>
</xsl:stylesheet>
