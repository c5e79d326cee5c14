<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of a news item (fuml): title, date, text and its link -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*">
        <VBox>
            <Label id="news-title" text="{Title}" font="bold 16"/>
            <Label id="news-created" text="{Created}"/>
            <TextPane id="news-text" contentType="text/html" editable="false"><xsl:value-of select="Description"/></TextPane>
            <xsl:if test="normalize-space(Link)">
                <Link id="news-link" text="Weiterlesen" url="{Link}"/>
            </xsl:if>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
