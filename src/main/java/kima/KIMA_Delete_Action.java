/*
 * Removes one registered device from a person document. It first tells the delete endpoint about
 * the device, then removes the matching Device element under KIMA, stores the document and
 * refreshes the parent view. The device id comes from the "device" parameter and is used both in
 * the outgoing message and in the XPath lookup.
 */
package kima;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.util.Assert;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import galteza.io.ByteSource;

import managed_data.File_line;
import managed_data.Managed_document;

import ixrerix.Xml;

public class KIMA_Delete_Action extends KIMA_Action
{

  Managed_document person ;

  public KIMA_Delete_Action (final Managed_document person)
  {
    super ("cmd_kima_delete") ;
    this.person = person ;
  }

  @Override
  protected boolean doExecute () throws Throwable
  {
    try {
      final String deviceId = (String) getParameter ("device") ;
      // The server call comes first. A failed send ends in the catch and leaves the local Device
      // element in place.
      final String message = message (deviceId) ;
      message_handler ().message (message) ;
      Assert.debug (deviceId) ;
      person.xpath_elem ("/*/KIMA").remove_child (person.xpath_elem ("/*/KIMA/Device[ID='" + deviceId + "']")) ;
      person.setChanged () ;
      person.store (File_line.file_line ("kima_delete")) ;
      this.parent_ui_document ().get ().transform (true) ;
      return true ;
    } catch (final Exception e) {
      // Any failure, token errors included, is logged and reported as false instead of being
      // thrown.
      Assert.debug (e) ;
      return false ;
    }
  }

  @Override
  protected IMA_msg_handler message_handler ()
  {
    final IMA_msg_handler handler = super.message_handler () ;
    // The base URL comes from the kima.url system property, with a built-in default, and the
    // endpoint name is appended to it.
    handler.setDestinationURL (System.getProperty ("kima.url", "https://%holder.messaging.example/") + "ima.kima.delete.ima") ;
    return handler ;
  }

  private String message (final String deviceId) throws IOException
  {

    final String template = ByteSource.of (KIMA_Delete_Action.class.getResource ("kima_update_message.xml"))
        .asCharSource (Charset.forName (Xml.standardEncoding)).read () ;
    final String version_string = Application.app_advisor ().getVersion ().version_string () ;
    final String vendor = Application.getInstance ().getVendor () ;
    final String token = this.message_token () ;
    final String xml_key = "" ;
    // The template takes the token as {0} and the device id as {1}. message_token may throw and
    // mark a login as needed.
    return MessageFormat.format (template, token, deviceId, xml_key) ;
  }

}
