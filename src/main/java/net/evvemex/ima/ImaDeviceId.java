package net.evvemex.ima;

import com.jgoodies.common.base.Strings;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.util.StringUtil;
import fad.xml.dom.Element;

import java.io.IOException;

/**
 * Hilfsklasse zur Behandlung der DeviceId fuer SynML Verbindungen
 */
public class ImaDeviceId
{
  private final IMA_msg_handler            messageHandler;
  private final String             deviceId;
  private final InvedawebMessagingConfiguration messagingConfiguration;

  /**
   * Ermittelt die zu verwendende DeviceId und fordert diese ggf. beim Server an
   *
   * @param aHandler Der zu nutzende MessageHandler (Fuer die DeviceId-Anfrage)
   * @throws IOException Wenn die DeviceId nicht angefordert werden kann
   */
  public ImaDeviceId(final IMA_msg_handler aHandler)
    throws IOException
  {
    messageHandler = aHandler;
    messagingConfiguration = (InvedawebMessagingConfiguration) messageHandler.getConfiguration();

    String dId = Application.getInstance().getMemento().getChild("syncML", true).getString("deviceid");

    if (Strings.isEmpty(dId))
    {
      dId = this.requestNewDeviceId();
    }

    if (!fad.util.StringUtil.isNumeric(dId.charAt(0)))
    {
      // Beginnt die DeviceId nicht mit einer Ziffer, wird alles ignoriert,
      // was vor dem letzten Bindestrich steht.
      final String[] parts = dId.split("-");
      dId = parts[parts.length - 1];
    }

    deviceId = dId;
    this.storeDeviceId();
  }

  /**
   * Speichert die derzeitige DeviceId
   */
  private void storeDeviceId()
  {
    Application.getInstance().getMemento().getChild("syncML", true).putString("deviceid", deviceId);
  }

  /**
   * Fordert eine neue device_id beim Server an
   *
   * @return Die erhaltene device_id
   * @throws IOException Wenn die DeviceId nicht angefordert werden kann
   */
  private String requestNewDeviceId()
    throws IOException
  {
    IMA_message msg = MessagingFactory.createMessage("", "", "GetDeviceId");
    msg.setUsername(messagingConfiguration.getUser());
    final Element user = msg.appendBodyElement("user");
    user.setAttributeValue("name", messagingConfiguration.getUser());
    user.setAttributeValue("pwd", StringUtil.md5Decode(messagingConfiguration.getPassword().getBytes()));

    msg = this.messageHandler.message(msg);

    return ((Element) msg.getNode("/message/body/device_id")).getValue();
  }

  @Override
  public String toString()
  {
    return deviceId;
  }
}
