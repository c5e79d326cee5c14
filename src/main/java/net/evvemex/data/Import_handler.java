/*
 * Imports external data into the default managed context: encrypted export archives, vCards,
 * mail-template XML and any other file as an archive document. import_file picks the route by file
 * extension. import_stream decrypts into a temporary zip, parses its data.xml, gives each
 * importable element a fresh id through id_mapping and then stores it through import_dom, which
 * rewrites old ids to new ones; so the shared id map must be filled before elements are stored.
 * Other zip entries are checked into the time machine under the mapped ids.
 */
package net.evvemex.data;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.node.Managed_document_ui_node;
import fad.timemachine.INTimeMachine;
import fad.util.io.Files;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Persistent_store;
import managed_data.Query_persistent_store;

import net.evvemex.crypt.String_encrypter;

import org.apache.commons.io.IOUtils;

import ixrerix.XML_element;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;
import ixrerix.saxon.Tiny_document;

public class Import_handler {

  /**
   * Default context taken at construction; only id_mapping uses it, while the other methods fetch
   * the default context again on each call.
   */
  private final Managed_context managedContext;
  private static final boolean is_importing = false;

  public Import_handler() {
    managedContext = Managed_context.getDefaultContext();
  }

  // Stores a copy of the element under its mapped id, with all mapped ids replaced
  protected void import_dom(XML_element element, Map<String, Managed_document_id> id_mapping, String date) {
    // Works on a copy so the parsed source element is left untouched; elements whose id has no
    // mapping, such as fixtures and Brokers, are not stored at all.
    try {
      XML_element imported_element = (XML_element) element.copy();
      String import_id = imported_element.attr_val("id");

      Managed_document_id doc_id = id_mapping.get(import_id);

      if (null != doc_id) {
        imported_element.xpath_node("@lastChange").setText(date);

        // The // path searches the whole copied document, so a Reference with relation 'Betreuer'
        // is dropped wherever it sits before storing.
        XML_element broker_relation = imported_element.xpath_elem("//Reference[@relation = 'Betreuer']");
        if (broker_relation != null) {
          broker_relation.remove();
        }

        // Ids are swapped by plain text replacement over the whole serialization, so references to
        // other imported elements follow too; e.g. with P1 mapped to new absolute id N, every
        // occurrence of P1 becomes N.
        String stored_xml = imported_element.serialize(true);
        for (Entry<String, Managed_document_id> entry : id_mapping.entrySet()) {
          stored_xml = stored_xml.replace(entry.getKey(), entry.getValue().absolute_id());
        }

        Query_persistent_store queryPersistentStore = (Query_persistent_store) Managed_context.getDefaultContext()
                .getDefaultPersistentStore();
        queryPersistentStore.store_xml_string(doc_id, stored_xml, File_line.file_line("imafile import"));
        Managed_context.store_xml_string_in_timemachine(doc_id.absolute_id(), stored_xml);


        //release the doc
        Managed_context.getDefaultContext().deregister(doc_id);
      }

    } catch (Exception ex) {
      // Failures are reported and swallowed, so one bad element doesn't stop the rest of the
      // import.
      Error_support.report(ex);
    }

  }

  public void import_vcard(String content) throws XSLException, IOException, Managed_exception {
    try (VCardReader reader = new VCardReader(content)) {
      import_vcard(reader);
    }
  }

  protected void import_vcard(File vcard) throws XSLException, IOException, Managed_exception {
    try (VCardReader reader = new VCardReader(vcard.toPath())) {
      import_vcard(reader);
    }
  }

  /**
   * Reads cards until readNext returns null; each card is written as xCard XML, given to the
   * stylesheet both as input and as the xml parameter, and the result's root is serialized and
   * reparsed into one new document per card.
   */
  protected void import_vcard(VCardReader reader) throws Managed_exception, IOException, XSLException {
    XSL_transformer vCard_2_person = XSL_transformer
            .create(new Managed_stylesheet("evvemex/ima/person/1.2/importVCard.xsl"));

    VCard card;
    while ((card = reader.readNext()) != null) {
      XmlDocument vCard = Xml.load(card.writeXml(), Xml.DocumentType.JAXP_TREE);
      vCard_2_person.setParameter("xml", vCard);
      XmlDocument arch_dom = vCard_2_person.transform(vCard, Tiny_document.class);
      XML_element import_element = arch_dom.getRootElement();

      // in the default context (as the templates below), so that the store checks it into the
      // time machine
      Managed_document importedDocument = Managed_document.create(new StringReader(import_element.serialize()));
      importedDocument.setChanged(true);
      importedDocument.store(File_line.file_line("store person on vCard import"));
    }
  }

  // Stores each template under a new id; returns the new id of one of them
  public String import_mail_templates(XmlDocument mail_dom) throws IOException, Managed_exception {
    // Two passes: the first assigns a new Template id to each element with a non-empty id, the
    // second replaces every old id in every template's text, so templates that refer to each other
    // point at the new ids.
    Persistent_store localPersistentStore = Managed_context.getDefaultContext().getDefaultPersistentStore();
    Map<String, String> idMapping = new HashMap<>();

    String default_mail_template = null;

    List<XML_element> elements = mail_dom.child_elements();
    String id;
    for (XML_element doc : elements) {
      id = doc.attr_val("id");
      // Elements with an empty id get no new id and are skipped again in the second pass.
      if (id.isEmpty()) {
        continue;
      }
      Managed_document_id new_doc_id = localPersistentStore.createId("Template");

      idMapping.put(id, new_doc_id.absolute_id());
    }

    for (XML_element doc : elements) {
      id = doc.attr_val("id");
      if (id.isEmpty()) {
        continue;
      }

      String changed_doc = doc.serialize();
      for (Entry<String, String> entry : idMapping.entrySet()) {
        changed_doc = changed_doc.replace(entry.getKey(), entry.getValue());
      }

      Managed_document mt = Managed_document.create(new StringReader(changed_doc));
      mt.setChanged(true);
      mt.store(File_line.file_line("Imported Template"));
    }

    // The returned id is whichever entry the HashMap yields first, not necessarily the first
    // template; e.g. ids a and b mapped to T1 and T2 may return either. With no id-bearing
    // elements the result is null.
    if (!idMapping.isEmpty()) {
      Entry<String, String> next = idMapping.entrySet().iterator().next();
      default_mail_template = next.getValue();
    }
    return default_mail_template;
  }

  protected void import_mail_templates(File template_file) throws IOException, Managed_exception {
    XmlDocument load = Xml.load(Files.readFile(template_file), Xml.DocumentType.JAXP_TREE);
    import_mail_templates(load);
  }

  /**
   * Valid means non-empty id and config attributes and an id whose entity name equals the
   * element's local name, e.g. a Person element whose id names Person; Invalid_document_id_error
   * from the id lookup propagates to the caller.
   */
  private boolean is_valid(XML_element doc) throws Invalid_document_id_error {
    String id = doc.attr_val("id");
    String config = doc.attr_val("config");
    if (id.isEmpty() || config.isEmpty()) {
      return false;
    }
    return Managed_document_id.get(id).entity_name().equals(doc.getLocalName());
  }

  //<editor-fold defaultstate="collapsed" desc="file2d">
  public void import_file(File file, Managed_document bound_document) throws IOException, Managed_exception,
          NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException,
          XSLException {
    // The stream is opened for every type but only read on the imafile route; try-with-resources
    // closes it on all routes.
    try (FileInputStream stream = new FileInputStream(file)) {
    String type = Files.getExtension(file);
    switch (type) {
      case "imafile" :
        import_stream(stream);
        break;
      case "vcf" :
        // vcf files located in the temp directory are skipped
        File tempFile = Files.getTempFile("test", ".test");
        // The parent directory of a fresh temp file stands for the temp directory; only a vCard in
        // a different directory is imported.
        if (!tempFile.getParentFile().getAbsolutePath().equals(file.getParentFile().getAbsolutePath())) {
          import_vcard(file);
        }
        break;
      case "xml" :
        List<String> readLines = Files.readLines(file);
        String typeTagPrefix = "<data type=\"Mail-Templates\"";
        // Only line two is checked, so the data tag must begin that line, typically after an XML
        // declaration on line one; a one-line file never matches and, like any other xml, falls
        // through to the archive import.
        if (readLines.size() > 1 && readLines.get(1).startsWith(typeTagPrefix)) {
          import_mail_templates(file);
          break;
        }
        // other xml files are imported as archive documents
      default :
        import_archive_document(file, bound_document);
    }
    }
  }

  private void import_archive_document(File f, Managed_document bound_element) throws Managed_exception, IOException,
          XSLException {
    // The file itself is not read here; the stylesheet receives its name, extension, absolute path
    // (as a File) and optionally a related object, and builds the archive document from an empty
    // Document root.
    String stream_name = f.getName();
    String type = Files.getExtension(f);

    StringWriter writer = new StringWriter();
    XML_writer xml_writer = new XML_writer(writer);
    xml_writer.writeXMLDeclaration();
    xml_writer.writeStartElement("Document");
    xml_writer.writeEndElement();

    XmlDocument document = Xml.createDocument(writer.toString());

    XSL_transformer xsl_transformer = XSL_transformer
            .create(new Managed_stylesheet("evvemex/ima/document/1.1/importFileToArchive.xsl"));
    xsl_transformer.setParameter("file_name", stream_name);
    xsl_transformer.setParameter("file_type", type);
    xsl_transformer.setParameter("absolute_filepath", f.getAbsoluteFile());

    // The object parameter is set only when the bound document implements Archive_object_supplier
    // and actually supplies a value.
    if (bound_element instanceof Archive_object_supplier) {
      Optional<Managed_document> object = ((Archive_object_supplier) bound_element).object();
      if (object.isPresent()) {
        xsl_transformer.setParameter("object", object.get());
      }
    }
    XmlDocument arch_dom = xsl_transformer.transform(document, JAXP_document.class);
    XML_element import_element = arch_dom.getRootElement();

    Managed_document importedDocument = Managed_document.make(import_element);
    importedDocument.assign();
    importedDocument.store(File_line.file_line("import file to archive"));
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="stream2d">
  public void import_stream(InputStream in) throws IOException, Managed_exception, NoSuchAlgorithmException,
          InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException {

    String_encrypter encrypter = Managed_document_ui_node.createStringEncrypter();

    // The whole decrypted stream is first copied into a temp file because ZipFile reads its
    // entries from a file on disk.
    File tempFile = Files.createTempFile("temp_import", ".zip");
    try (InputStream decrypted_in = encrypter.getDecryptingInputStream(in);
            OutputStream outputStream = java.nio.file.Files.newOutputStream(tempFile.toPath())) {
      IOUtils.copy(decrypted_in, outputStream);
      System.out.println(tempFile.getName());
    }
    try (ZipFile zip_file = new ZipFile(tempFile)) {
    Enumeration<? extends ZipEntry> entries = zip_file.entries();
    INTimeMachine timmachine = INTimeMachine.getInstance();
    Map<String, Managed_document_id> dom_id_mapping = new HashMap<>();

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // One timestamp, formatted as local date and time to the second, becomes the lastChange of
    // every element stored by this import.
    String date = ZonedDateTime.now().toLocalDateTime().format(formatter);

    while (entries.hasMoreElements()) {
      ZipEntry current_entry = entries.nextElement();
      if (current_entry.getName().equals("data.xml")) {
        InputStreamReader data_stream = new InputStreamReader(zip_file.getInputStream(current_entry),
                Xml.standardEncoding);
        XmlDocument current_doc = Xml.createDocument(data_stream);
        XML_element element = current_doc.getRootElement();

        String attr_val = element.attr_val("source");

        // An export whose source equals this application's toString ends the whole import at once,
        // so later entries are not processed either.
        if (Application.getInstance().toString().equals(attr_val)) {
          return;
        }

        // A valid root is a single document and is mapped and stored alone; otherwise the root is
        // a container whose children all get mapped first, then the valid ones are stored, so
        // cross-references among children already resolve to new ids.
        if (is_valid(element)) {
          if (Managed_document_id.get(element.attr_val("id")).entity_name().equals(element.getLocalName())) {
            id_mapping(element, dom_id_mapping);
            import_dom(element, dom_id_mapping, date);
          }
        } else {

          List<XML_element> archconfig_broker = element.child_elements();
          for (XML_element archconfig_broker1 : archconfig_broker) {
            id_mapping(archconfig_broker1, dom_id_mapping);
          }

          for (XML_element archconfig_broker1 : archconfig_broker) {
            if (is_valid(archconfig_broker1)) {
              import_dom(archconfig_broker1, dom_id_mapping, date);
            }
          }
        }
        data_stream.close();
      } else {
        // The name is split at its first slash, keeping the slash in the file part; e.g.
        // files/a.pdf gives archive name files and lookup key /a.pdf. A name without a slash makes
        // substring throw.
        String entry_name = current_entry.getName();
        String file_name = entry_name.substring(entry_name.indexOf("/"));
        String archive_name = entry_name.substring(0, entry_name.indexOf("/"));
        // The map is filled only while reading data.xml, so entries listed before it, or without a
        // mapped key, are skipped.
        Managed_document_id doc_id_obj = dom_id_mapping.get(file_name);
        if (doc_id_obj == null) {
          continue;
        }
        String doc_id = doc_id_obj.toString();
        timmachine.checkIn(zip_file.getInputStream(current_entry), doc_id, archive_name);
      }
    }
    } finally {
      tempFile.delete();
    }
  }

  private void id_mapping(XML_element element, Map<String, Managed_document_id> dom_id_mapping) throws
          Managed_exception {
    // Fixtures and Broker elements get no entry, so import_dom skips them and their old ids stay
    // unchanged in the text; any other element gets a newly created id of its entity type, and a
    // repeated id replaces its earlier mapping.
    String entity_name = element.getLocalName();
    String id = element.attr_val("id");
    Managed_document_id doc_id = new Managed_document_id(id);
    Persistent_store localPersistentStore = managedContext.getDefaultPersistentStore();
    if (localPersistentStore.is_fixture(doc_id)) {
      return;
    }
    if ("Broker".equals(entity_name)) {
      return;
    }
    dom_id_mapping.put(id, localPersistentStore.createId(entity_name));
  }
  //</editor-fold>

  public static boolean is_importing() {
    return is_importing;
  }

}
