<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of the application preferences (fuml): start, papers, backup and the outgoing mail server -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="wizard_level" select="''"/>
    <xsl:template name="text">
        <xsl:param name="path"/>
        <xsl:param name="caption"/>
        <xsl:param name="value"/>
        <Label text="{$caption}"/>
        <TextField id="field-{translate($path, '/', '-')}" path="/Preferences/{$path}"><xsl:value-of select="$value"/></TextField>
    </xsl:template>
    <xsl:template match="/*">
        <VBox>
            <Wizard currentLevel="{if ($wizard_level != '') then $wizard_level else 'Allgemein'}">
                <Level name="Allgemein" caption="Allgemein">
                    <GridPanel>
                        <CheckBox id="field-Classic_mode" path="/Preferences/Classic_mode" text="Klassische Ansicht" selected="{Classic_mode = ('true', 'yes')}">Klassische Ansicht</CheckBox>
                        <CheckBox id="field-DownloadPapersAtStart" path="/Preferences/DownloadPapersAtStart" text="Dokumente beim Start laden" selected="{DownloadPapersAtStart = ('true', 'yes')}">Dokumente beim Start laden</CheckBox>
                        <xsl:call-template name="text"><xsl:with-param name="path" select="'PaperPath'"/><xsl:with-param name="caption" select="'Ablage der Dokumente'"/><xsl:with-param name="value" select="PaperPath"/></xsl:call-template>
                        <CheckBox id="field-Backup" path="/Preferences/Backup" text="Datensicherung beim Beenden anbieten" selected="{Backup = ('true', 'yes')}">Datensicherung beim Beenden anbieten</CheckBox>
                    </GridPanel>
                </Level>
                <Level name="Email" caption="E-Mail">
                    <VBox>
                        <GridPanel>
                            <CheckBox id="field-SMTP" path="/Preferences/SMTP" text="E-Mails aus dem Programm versenden" selected="{SMTP = ('true', 'yes')}">E-Mails aus dem Programm versenden</CheckBox>
                            <xsl:call-template name="text"><xsl:with-param name="path" select="'Email/Account/SMTPEmail'"/><xsl:with-param name="caption" select="'E-Mail-Adresse'"/><xsl:with-param name="value" select="Email/Account/SMTPEmail"/></xsl:call-template>
                            <xsl:call-template name="text"><xsl:with-param name="path" select="'Email/Account/SMTPUser'"/><xsl:with-param name="caption" select="'Benutzer'"/><xsl:with-param name="value" select="Email/Account/SMTPUser"/></xsl:call-template>
                            <Label text="Passwort"/>
                            <PasswordField id="field-SMTPPasswordPlain" path="/Preferences/Temp/Email/Account/SMTPPasswordPlain"/>
                            <xsl:call-template name="text"><xsl:with-param name="path" select="'Email/Account/SMTPHost'"/><xsl:with-param name="caption" select="'Postausgangsserver'"/><xsl:with-param name="value" select="Email/Account/SMTPHost"/></xsl:call-template>
                            <xsl:call-template name="text"><xsl:with-param name="path" select="'Email/Account/SMTPPort'"/><xsl:with-param name="caption" select="'Port'"/><xsl:with-param name="value" select="Email/Account/SMTPPort"/></xsl:call-template>
                            <Label text="Verschl&#xFC;sselung"/>
                            <ComboBox id="field-Protocol" path="/Preferences/Email/Account/Protocol" value="{Email/Account/Protocol}">
                                <Item name="starttls">STARTTLS</Item>
                                <Item name="ssl">SSL/TLS</Item>
                            </ComboBox>
                            <CheckBox id="field-Broker_bcc" path="/Preferences/Email/Account/Broker_bcc" text="Blindkopie an mich" selected="{Email/Account/Broker_bcc = ('true', 'yes')}">Blindkopie an mich</CheckBox>
                            <Label text="Verbindung"/>
                            <Label id="connection" text="{if (Email/Account/Connected = 'true') then 'verbunden' else Email/Account/Connection_error}"/>
                        </GridPanel>
                        <Button id="email-test" text="Test" command="cmd_save_email_data"/>
                    </VBox>
                </Level>
            </Wizard>
        </VBox>
    </xsl:template>
</xsl:stylesheet>
