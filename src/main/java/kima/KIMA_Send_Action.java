/*
 * Pushes a person's current summary to every registered device, but only when the summary changed
 * since the last push. It finds the newest lastChange value in the transformed summary and picks
 * the broker id from the person's references. It then looks up the broker image and logo paths in
 * a shared configuration document and asks the hash endpoint whether each file changed before
 * encoding it. Finally it sends one update message per device, applies each reply to the local
 * device data, and stores the time of this push on the KIMA element.
 */
package kima;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import galteza.io.ByteSource;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class KIMA_Send_Action extends KIMA_Action
{

  Managed_document person ;

  public KIMA_Send_Action (final Managed_document person)
  {
    super ("cmd_kima_send") ;
    this.person = person ;
  }

  @Override
  protected boolean doExecute () throws Throwable
  {
    try {
      final XML_element xml_kima = this.person.xpath_elem ("/*/KIMA") ;
      // A missing or empty KIMA element means there is no registered device, so nothing is sent
      // and the result is false.
      if (xml_kima == null || !xml_kima.has_child_nodes ()) return false ;
      XML_element references = null ;
      references = this.person.xpath_elem ("/*/References") ;
      final Managed_stylesheet xslt = this.person.configuration ().getTemplate ("summary") ;
      final XmlDocument transformed = this.person.transform (xslt) ;
      String last = "" ;
      // Keeps the greatest lastChange attribute by plain string comparison. For example, of "0900"
      // and "1000", compareTo keeps "1000".
      for (final Iterator iter = transformed.xpath ("//@lastChange").iterator () ; iter.hasNext () ;) {
        final XML_node node = (XML_node) iter.next () ;
        final String text = node.text () ;
        if (text.compareTo (last) > 0) {
          last = text ;
        }
      }
      final XML_node last_node = xml_kima.attribute ("last") ;
      // If the stored last mark is equal to or greater than the newest change in string order, the
      // devices already have this data. The run then ends early with true and sends nothing.
      if (last_node != null && last.compareTo (last_node.text ()) <= 0) return true ;
      final String xml_person = transformed.serialize () ;

      String broker_ID="" ;
      // Without a References element the loop is skipped and broker_ID keeps its initial value.
      final int size = references == null ? 0 : references.child_elements ().size () ;
      final String relation = "Betreuer" ;
      // Each reference whose relation attribute matches the fixed relation text overwrites
      // broker_ID, so the last match wins.
      for (int i = 0 ; i < size ; i++) {
        final XML_element referenzen = references.child_elements ().get (i) ;
        if (referenzen.attribute ("relation").text ().equals (relation)) {
          broker_ID = referenzen.attribute ("id").text () ;
        }
      }
      // This is the text between the last '+' and the first '.', or the end when there is no '.'.
      // Example: "a+b+123.xml" gives "123".
      final String broker_ID_final = broker_ID.substring (broker_ID.lastIndexOf ("+") + 1, broker_ID.indexOf (".") < 0 ? broker_ID.length () : broker_ID.indexOf (".")) ; // for hash

      final Managed_document_id uri = new Managed_document_id ("/db/ima/Config/customize.xml") ;
      final Managed_document management_document = new Managed_document (uri) ;
      final XML_element configfile = management_document.xpath_elem ("/Config") ;

      final String property = null;
      String brokerImagePath = "";
      String logoPath = "";

      // Entries with attributes give the broker image path when their broker attribute equals the
      // full broker_ID and the element is not named Faksimile. Entries without attributes give the
      // logo path. In both cases a later entry overwrites an earlier one.
      for (int j = 0 ; j < configfile.child_elements ().size () ; j++) {
        final XML_element config_entry = configfile.child_elements ().get (j) ;
        if ( config_entry.attributes ().size () > 0 ) {
          if (config_entry.attribute ("broker").text ().equals (broker_ID) && !config_entry.getLocalName ().equals ("Faksimile")) {
            brokerImagePath = config_entry.text () ;
          }
        }
        else {
          logoPath = config_entry.text () ;
        }

      }
      String brokerImagePathAbsolute="" ;
      String broker64image="" ;
      File brokerImage=null;
      String brokerImageHash="";
      String brokerImageExtension="" ;
      // The broker image is sent only when the server has no hash for it or its hash differs from
      // the local MD5. Otherwise a fixed marker text replaces the image data. Errors here are not
      // caught locally, so they end the whole run with false.
      if (!Strings.isEmpty (brokerImagePath)) {
        brokerImagePathAbsolute = getAbsolutePath (brokerImagePath);
        if (!Strings.isEmpty (brokerImagePathAbsolute)) {
        brokerImage=new File (brokerImagePathAbsolute) ;
        brokerImageHash=getFileHash (brokerImage) ;
        brokerImageExtension=getExtension (brokerImagePathAbsolute) ;

        // The hash query uses broker_ID_final, the trimmed id, while the config lookup above
        // compared against the full broker_ID.
        final String brokerImageDifferent=kima_message_get_file_hash (broker_ID_final , "brokerImage") ;
        final XmlDocument hash_broker=Xml.load (message_handler ("hash").message (brokerImageDifferent),Xml.DocumentType.JAXP_TREE) ;
        final XML_element empty=hash_broker.xpath_elem ("//hash");
        // A reply without a hash element means the server holds no copy, so the image is sent.
        if (empty==null) {
          broker64image=convertToBase64 (brokerImage) ;
        }
        else if (!brokerImageHash.equals (empty.text ())) {
          broker64image=convertToBase64 (brokerImage) ;
        }
        else {
          broker64image="Kein neues Bild";
        }
      }
        else {
          broker64image="Kein Bild vorhanden";
        }
      }
      else {
        broker64image="Kein Bild vorhanden";
      }
      String logoPathAbsolute="" ;
      String logo64String="" ;
      File logoFile=null; 
      String logoHash="";
      String logoImageExtension="" ;
      // Unlike the broker image, any logo failure is caught here, logged and replaced by the
      // no-logo marker, so the updates still go out.
      try {
      if (!Strings.isEmpty (logoPath)) {
        logoPathAbsolute = getAbsolutePath (logoPath);
        if (!Strings.isEmpty (logoPathAbsolute)) {
          logoFile=new File (logoPathAbsolute) ;
          logoHash=getFileHash (logoFile) ;
          logoImageExtension=getExtension (logoPathAbsolute) ;
          final String logoImageDifferent=kima_message_get_file_hash (broker_ID_final , "Logo") ;
          final XmlDocument hash_Logo = Xml.load (message_handler ("hash").message (logoImageDifferent), Xml.DocumentType.JAXP_TREE) ;
          final XML_element empty=hash_Logo.xpath_elem ("//hash");
          if (empty==null) {
            logo64String =convertToBase64 (logoFile) ;
          }
          else if (!logoHash.equals (empty.text ())) {
            logo64String =convertToBase64 (logoFile) ;
          }
          else {
            logo64String="Kein neues Logo";
          }
        }
        else {
          logo64String="Kein Logo vorhanden";
        }
      }
      else {
        logo64String="Kein Logo vorhanden";
      }
    }catch(Exception e) {
      Assert.debug (e) ;
      logo64String="Kein Logo vorhanden";
    }
      // Each child element of KIMA is treated as a device and gets its own message and its own
      // token request.
      for (final Iterator iter = xml_kima.child_elements ().iterator () ; iter.hasNext () ;) {
        final XML_element device = (XML_element) iter.next () ;
        final String message = this.message (device, xml_person,broker64image,brokerImageExtension,logo64String, logoImageExtension, broker_ID_final , property) ;
        XmlDocument response = null ;
        response = Xml.load (message_handler ("update").message (message), Xml.DocumentType.JAXP_TREE) ;
        final XML_element xml_deviceName = response.xpath_elem ("//devicename") ;
        final XML_element xml_lastChange_elem = response.xpath_elem ("//last") ;
        final XML_element xml_deleted = response.xpath_elem ("//deleted") ;
        // A deleted reply removes that device locally. Otherwise, a devicename reply updates or
        // creates the Name element and copies the server's last value onto it.
        if (xml_deleted != null) {
          final String deviceId = xml_deleted.text () ;
          Assert.debug (deviceId) ;
          xml_kima.remove_child (this.person.xpath_elem ("/*/KIMA/Device[ID='" + deviceId + "']")) ;
        } else if (xml_deviceName != null) {
          XML_element name = device.xpath_elem ("Name") ;
          if (name == null) name = device.append_element ("Name") ;
          name.setText (xml_deviceName.text ()) ;
          name.attr_val ("last", xml_lastChange_elem.text ()) ;
        }
      }
      this.person.setChanged () ;
      // The push mark stored here is the person's last-change string, which the early-exit check
      // compares against on the next run.
      xml_kima.attr_val ("last", this.person.getLastChangeString ()) ;
      this.person.store (File_line.file_line ("kima_send")) ;
      return true ;
    } catch (final Exception e) {
      Assert.debug (e) ;
      return false ;
    }
  }
  
  /**
   * Returns the text after the last dot, so "logo.png" gives "png". With no dot it returns the
   * whole path, because lastIndexOf gives -1 and adding 1 makes the start 0.
   */
  public static String getExtension(String documentPath) {
    return documentPath.substring (documentPath.lastIndexOf (".")+1);
  }
  
  /**
   * Loads the document at path and, for an Archive_document, prints each archived entry to a file.
   * Every entry is stored under the same key, so the path of the last printed file is returned.
   * For any other document type, or when there are no entries, the lookup gives null.
   */
  public static String getAbsolutePath (String path) throws Managed_exception, IOException, IDAPrintException {
    final Managed_document_id document_id = new Managed_document_id (path);
    final Managed_document document = Managed_document.load (document_id) ;
    final Map<String, String> printedEntries = new HashMap<> () ;
    if (document instanceof Archive_document) {
      final Archive_document archiveDocument=(Archive_document)document ;
      for (final Printing printing: archiveDocument.getDocumentInfos ()) {
        final IMA_printing ima_printing = (IMA_printing)printing ;
        final File file = ima_printing.print_archived () ;
        printedEntries.put (document_id.relative_id (), file.getAbsolutePath ());
      }
}
    return printedEntries.get (document_id.relative_id ()) ;
  }
    
  /**
   * Reads the file into one buffer sized by its length and encodes it as standard Base64. If
   * opening or reading fails, the error is printed and encodedImage keeps its initial value.
   */
  public static String convertToBase64 (final File brokerImage) {
    String encodedImage = "";
    try (FileInputStream inputStream = new FileInputStream (brokerImage)) {
        byte[] buffer = new byte[(int) brokerImage.length()];
        inputStream.read (buffer) ;
        encodedImage = Base64.getEncoder ().encodeToString (buffer) ;
        
    } catch (final FileNotFoundException e) {
        System.out.println ("File not found" + e);
    } catch (final IOException ioe) {
        System.out.println ("Exception while reading the File " + ioe);
    }
    return encodedImage ;
  }
  /**
   * Gives a lowercase MD5 hex string with two digits per byte. It is compared as text with the
   * hash from the server.
   */
  public static String getFileHash (File brokerImage) throws IOException {
    try (FileInputStream stream = new FileInputStream (brokerImage)) {
      return StringUtil.md5Decode (stream) ;
    }
  }
  
  
  /**
   * Picks the endpoint by name: "update" for device updates, "hash" for queries about stored file
   * hashes. Any other name throws UnsupportedOperationException.
   */
  private IMA_msg_handler message_handler (final String src)
  {
    final IMA_msg_handler handler = super.message_handler () ;
    switch (src) {
    case "update":
      handler.setDestinationURL (System.getProperty ("kima.url", "https://%holder.messaging.example/") + "ima.kima.update.ima") ;
      break ;
    case "hash":
      handler.setDestinationURL (System.getProperty ("kima.url", "https://%holder.messaging.example/") + "ima.kima.filehash.ima") ;
      break ;
    default:
      throw new UnsupportedOperationException () ;
    }
    return handler ;
  }

  /**
   * Builds the hash query with the token as {0}, the broker id as {1} and the file kind as {2},
   * here either "brokerImage" or "Logo".
   */
  private String kima_message_get_file_hash (final String broker_id,String filename) throws IOException {
    
    final String template = ByteSource.of (KIMA_Send_Action.class.getResource ("kima_file_hash_message.xml"))
        .asCharSource (Charset.forName (Xml.standardEncoding)).read () ;
    final String token = this.message_token () ;
    return MessageFormat.format (template, token, broker_id , filename) ;
  }

  /**
   * Fills the update template with a fresh token and this device's ID: {0} token, {1} device id,
   * {2} person XML, {3} and {4} broker image data and extension, {5} and {6} logo data and
   * extension, {7} trimmed broker id, {8} property.
   */
  private String message (final XML_element device_element, final String xml_person,final String broker64image, final String brokerImageExtension, final String logo64String, final String logoImageExtension, final String broker_id_final,final String property)
      throws IOException
  {
    final String template = ByteSource.of (KIMA_Send_Action.class.getResource ("kima_update_message.xml"))
        .asCharSource (Charset.forName (Xml.standardEncoding)).read () ;
    final String version_string = Application.app_advisor ().getVersion ().version_string () ;
    final String vendor = Application.getInstance ().getVendor () ;
    final String token = this.message_token () ;
    final String device_id = device_element.xpath_elem ("ID").text () ;
    return MessageFormat.format (template, token, device_id, xml_person, broker64image, brokerImageExtension,logo64String, logoImageExtension, broker_id_final, property) ;
  }

}
