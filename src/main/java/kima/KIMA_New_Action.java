/*
 * Registers a new device for a person. It sends a summary of the person and two tokens to the
 * registration endpoint, then records the returned device id, token and key as a new Device
 * element under KIMA. The registered flag links doExecute to postExecution: only a run that stored
 * the device starts a follow-up KIMA_Send_Action in a progress dialog. Token failures go through
 * the shared credential cache and flag of KIMA_Action. In that case the base postExecution asks
 * for a login and runs this action again.
 */
package kima;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.messaging.IMA_msg_handler;
import fad.messaging.config.AbstractMessagingConfiguration;
import fad.messaging.config.MessagingConfiguration;
import fad.swingXt.task.Task_base;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import galteza.io.ByteSource;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class KIMA_New_Action extends KIMA_Action
{

  Managed_document person ;

  /**
   * True only after the new Device has been stored during the latest doExecute. It is reset at the
   * start of each run.
   */
  private boolean registered ;

  public KIMA_New_Action (final Managed_document person)
  {
    super ("cmd_kima_new") ;
    this.person = person ;
  }

  @Override
  protected boolean doExecute () throws Throwable
  {
    this.registered = false ;
    try {
      final String message = message () ;
      // The reply is parsed as XML and read for device, token and key elements, which may sit
      // anywhere in it.
      final XmlDocument response = Xml.load (message_handler ().message (message), Xml.DocumentType.JAXP_TREE) ;
      XML_element kima = this.person.xpath_elem ("/*/KIMA") ;
      // The KIMA container is created on first registration, so later devices are appended beside
      // earlier ones.
      if (kima == null) kima = this.person.xml_root_element ().append_element ("KIMA") ;
      final XML_element device = kima.append_element ("Device") ;
      device.append_element ("ID").setText (response.xpath_elem ("//device").text ()) ;
      device.append_element ("Token").setText (response.xpath_elem ("//token").text ()) ;
      device.append_element ("key").setText (response.xpath_elem ("//key").text ()) ;
      // registered is set only after store returns. If store throws, it stays false and no send
      // follows.
      this.person.setChanged () ;
      this.person.store (File_line.file_line ("kima_new")) ;
      this.registered = true ;
      this.parent_ui_document ().get ().transform (true) ;
      return true ;
    } catch (final Exception e) {
      Assert.debug (e) ;
      return false ;
    }
  }

  /**
   * Requests a second token of a fixed app token type, using a new configuration with the cached
   * credentials. Failures are handled as in message_token: a localized TokenRequestException
   * clears the cache and sets login_required before the exception is rethrown.
   */
  private String inex_token () throws IOException
  {
    final MessagingConfiguration configuration = new AbstractMessagingConfiguration () ;
    configuration.setTokenType ("http://inex.evvemex.net/token/app") ;
    if (login.isPresent ()) {
      configuration.setUser (login.get ()) ;
    }
    if (password.isPresent ()) {
      configuration.setPassword (password.get ()) ;
    }
    final TokenManager manager = new TokenManager (configuration) ;
    try {
      final Token token = manager.getToken () ;
      KIMA_Action.login_required = false ;
      return token.getIdentifier () ;
    } catch (final IOException e) {
      if (e instanceof TokenRequestException) {
        if (((TokenRequestException) e).isLocalized ()) {
          configuration.setToken (null) ;
          login = Optional.empty () ;
          password = Optional.empty () ;
          KIMA_Action.login_required = true ;
        }
      }
      throw e ;
    }
  }

  @Override
  protected IMA_msg_handler message_handler ()
  {
    final IMA_msg_handler handler = super.message_handler () ;
    handler.setDestinationURL (System.getProperty ("kima.url", "https://%holder.messaging.example/") + "ima.kima.new.ima") ;
    return handler ;
  }

  private String message () throws IOException
  {
    final String template = ByteSource.of (KIMA_New_Action.class.getResource ("kima_summary_message.xml"))
        .asCharSource (Charset.forName (Xml.standardEncoding)).read () ;
    final String version_string = Application.app_advisor ().getVersion ().version_string () ;
    final String vendor = Application.getInstance ().getVendor () ;
    // The messaging token is requested first. If it fails, the second token is never requested.
    final String token = this.message_token () ;
    final String InExToken = this.inex_token () ;
    final Managed_stylesheet xslt = this.person.configuration ().getTemplate ("summary") ;
    // The person is passed through its configured summary stylesheet and serialized, the same
    // transform that KIMA_Send_Action sends to devices.
    final XmlDocument transformed = this.person.transform (xslt) ;
    final String xml_person = transformed.serialize () ;
    // Template arguments: {0} messaging token, {1} person summary XML, {2} app token.
    return MessageFormat.format (template, token, xml_person, InExToken) ;
  }

  /**
   * When no login is pending, the new device is sent the person data at once by running
   * KIMA_Send_Action in a progress dialog. The send runs only when doExecute stored the new device.
   */
  @Override
  protected void postExecution ()
  {
    if (this.registered && !KIMA_Action.login_required) {
      final Map<Object, Object> action_params = new HashMap<> () ;
      // The copy is handed to the send action, so the send runs with the same parameters as this
      // registration.
      action_params.putAll (getParameters ()) ;
      EventQueue.invokeLater (() -> {
        // The dialog is built on the event thread, and the send runs inside its task.
        final Progress_dialog dialog = new Progress_dialog (new Task_base ("kima_send") {

          @Override
          protected void asyncExecution () throws Throwable
          {
            final KIMA_Send_Action kima_send_action = new KIMA_Send_Action (KIMA_New_Action.this.person) ;
            kima_send_action.putParameters (action_params) ;
            kima_send_action.execute () ;
          }
        }) ;
        dialog.setHistoryPaneEnabled (false) ;
        dialog.showPage () ;
      }) ;
    }
    // By the time this runs, the send has only been queued. When a login is required, no send was
    // queued, and the base class shows its dialog and re-runs this action instead.
    super.postExecution () ;
  }
}
