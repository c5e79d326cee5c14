package net.evvemex.ima.util;

import fad.messaging.IMA_message;
import fad.messaging.sync.ISynchronizeManager;
import fad.util.Assert;
import fad.xml.dom.Element;

import ima.controller.Preferences;

import java.io.IOException;
import java.util.Optional;

import managed_data.Managed_document_id;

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
     * Without preferences (no database yet) the user is left out; the device only when known.
     */
    private void add_sender()
    {
        if (header == null) {
            return;
        }
        try {
            Optional<Managed_document_id> broker = Preferences.app_preferences().current_broker_id();
            if (broker.isPresent()) {
                setUsername(broker.get().absolute_id());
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
