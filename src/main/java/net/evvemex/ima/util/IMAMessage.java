package net.evvemex.ima.util;

import fad.messaging.IMA_message;
import fad.messaging.sync.ISynchronizeManager;
import fad.util.Assert;
import fad.xml.dom.Element;

import ima.license.IMA_license;

import java.io.IOException;

import ixrerix.XmlDocument;

/**
 * The message class of the application (MessagingFactory builds it): an IMA_message whose new
 * messages also name the current broker as user and this device in the header, as the mails do.
 */
public class IMAMessage extends IMA_message
{
    public IMAMessage(String client, String client_version, String action)
    {
        super(client, client_version, action);
        add_sender();
    }

    public IMAMessage(XmlDocument doc)
    {
        super(doc);
    }

    public IMAMessage(String xml_string) throws IOException
    {
        super(xml_string);
    }

    /**
     * Without a login (no licence record yet) the user is left out; the device only when known.
     */
    private void add_sender()
    {
        if (header == null) {
            return;
        }
        try {
            // the mails' user (Mail.getCurrentBrokerID): the broker's login
            String login = IMA_license.ima_license().login();
            if (login != null && !login.isEmpty()) {
                setUsername(login);
            }
        } catch (RuntimeException e) {
            Assert.debug(e);
        }
        if (ISynchronizeManager.deviceId != null) {
            deviceid = appendHeaderElement("deviceid");
            deviceid.setValue(ISynchronizeManager.deviceId);
        }
    }
}
