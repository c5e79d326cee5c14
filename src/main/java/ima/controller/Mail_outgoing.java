/*
 * Sends an outgoing mail document over SMTP using the application preferences, then marks it sent
 * and stores it. send loads the preferences into pref first, because session_properties and
 * assemble_message both read that field. It then collects attachments (printed documents, or
 * incoming mails rebuilt as .eml files in a temp folder), groups Receiver elements by type, builds
 * the MIME message and hands it to a transport. test_connectivity reuses the same session setup to
 * try the two logins. After each store, a background job links custom recipient addresses to a
 * matching person, company or supplier, and the transform hook consumes one-shot signature and
 * template flags.
 */
package ima.controller;

import de.zendavio.util.DateUtil;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.Swing;
import fad.swingXt.binding.data.Predicate;
import fad.timemachine.INTimeMachine;
import fad.util.LogUtils;
import fad.util.StringUtil;
import fad.util.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_relation_list;
import managed_data.Managed_transformation_chain;
import managed_data.print.Printing;

import net.evvemex.crypt.String_encrypter;

import ixrerix.XML_node;
import ixrerix.jaxp.JAXP_element;

/**
 * Die Klasse Mail_outgoing repräsentiert eine E-Mail, die versendet werden
 * soll.
 */
@SuppressWarnings("unchecked")
public class Mail_outgoing extends Mail {

  /**
   * Loaded from the application preferences at the start of send and test_connectivity;
   * session_properties and assemble_message read it without reloading, so they must run after one
   * of those.
   */
  private Preferences pref;
  /**
   * One-shot flag, true from construction, so the first transform after creation passes
   * add_signature; on_pre_transform clears it once used and add_signature() sets it again.
   */
  private boolean add_signature = true;
  /**
   * One-shot flag set by use_template(); on_pre_transform consumes it on the next transform.
   */
  private boolean use_template = false;

  /**
   * Versendet die Mail mit den in den Einstellungen hinterlegten Servereinstellungen.
   * Fehler werden nur angezeigt, wenn show_errors auf true gesetzt ist und bei
   * erfolgreichem Versenden wird „state“ auf „send“ gesetzt, sowie der
   * Zeitstempel der Mail aktualisiert.
   *
   * @param show_errors Ob Fehler angezeigt werden sollen
   */
  public boolean send(boolean show_errors) throws Exception {
    // Must come before session_properties, which reads host, port, protocol and the other
    // connection values from pref.
    pref = Preferences.app_preferences();
    Session session = Session.getInstance(session_properties());

    List attachments;
    // Printing or rebuilding attachments can fail for many reasons; any of them ends the send with
    // false before a connection is opened.
    try {
      attachments = get_attachments(session);
    } catch (Exception e) {
      e.printStackTrace();
      if (show_errors) {
        Swing.dispatch_to_edt(new Message_dialog("Fehler beim Laden der Anhänge",
          "Beim Senden der Anhänge ist ein Fehler aufgetreten, bitte kontaktieren Sie den technischen Support.",
          LogUtils.ERROR.intValue())::show);
      }
      return false;
    }

    List to_addresses = new ArrayList();
    List cc_addresses = new ArrayList();
    List bcc_addresses = new ArrayList();

    // Receivers are split by their type attribute; a type other than to, cc or bcc is skipped, and
    // the address attribute is taken as is, to be parsed by InternetAddress below.
    for (XML_node xml_node : xpath("/*/Receiver")) {
      switch (((JAXP_element) xml_node).attr_val("type")) {
        case "to":
          to_addresses.add(((JAXP_element) xml_node).attr_val("address"));
          break;
        case "cc":
          cc_addresses.add(((JAXP_element) xml_node).attr_val("address"));
          break;
        case "bcc":
          bcc_addresses.add(((JAXP_element) xml_node).attr_val("address"));
          break;
      }
    }

    try {
      // An IllegalStateException from assemble_message is not one of the caught types, so it
      // leaves send as an exception rather than as a false result.
      MimeMessage message = assemble_message(session, attachments);

      // Empfänger für to, cc und bcc hinzufügen
      for (String r : (List<String>) to_addresses) {
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(r));
      }
      for (String r : (List<String>) cc_addresses) {
        message.addRecipient(Message.RecipientType.CC, new InternetAddress(r));
      }
      for (String r : (List<String>) bcc_addresses) {
        message.addRecipient(Message.RecipientType.BCC, new InternetAddress(r));
      }
      // With broker BCC active, the mail's own Sender_address gets a blind copy; the preferences
      // are read again here rather than through pref.
      if (Preferences.app_preferences().broker_bcc_active()) {
        message.addRecipient(Message.RecipientType.BCC, new InternetAddress(get("Sender_address", true
        ).toString()));
      }

      // The login name depends on the connection type: the mail address when it is "email",
      // otherwise the user name from the preferences.
      String login = pref.get_connection_type().equals("email")
          ? pref.get_email()
          : pref.get_user();
      // An empty or undecryptable password becomes an AuthenticationFailedException, so it reaches
      // the wrong-credentials branch below.
      String password = decrypt_pwd(pref.get_password());

      Transport transport = session.getTransport("smtp");
      // close runs in finally so the connection is released even when connect or sendMessage
      // throws.
      try {
        transport.connect(login, password);
        transport.sendMessage(message, message.getAllRecipients());
      } finally {
        transport.close();
      }
      System.out.println("E-Mail erfolgreich versendet");
    } catch (NoSuchProviderException e) {
      // This branch and the authentication branch must stay before the MessagingException branch,
      // since both exceptions are subclasses of it and would otherwise never be reached.
      e.printStackTrace();
      if (show_errors) {
        Swing.dispatch_to_edt(new Message_dialog("Fehler beim Senden der E-Mail",
          "Postausgangsserver: Anbieter konnte nicht gefunden werden, bitte Daten überprüfen.\n" +
            "Die E-Mail wurde in den Postausgang verschoben.\n" +
            "Sie können sie von dort manuell versenden oder beim nächsten IMA-Start" +
            " automatisch versenden lassen.",
          LogUtils.ERROR.intValue())::show);
      }
      return false;
    } catch (AuthenticationFailedException e) {
      e.printStackTrace();
      if (show_errors) {
        Swing.dispatch_to_edt(new Message_dialog("Fehler beim Senden der E-Mail",
          "Postausgangsserver: Benutzer oder Passwort falsch, bitte Angaben " +
            "überprüfen.\nDie E-Mail wurde in den Postausgang verschoben.\n" +
            "Sie können sie von dort manuell versenden oder beim nächsten IMA-Start" +
            " automatisch versenden lassen.",
          LogUtils.ERROR.intValue())::show);
      }
      return false;
    } catch (AddressException | NullPointerException e) {
      // AddressException is also a MessagingException and is caught ahead of the general branch; a
      // NullPointerException during assembly or sending gets the same invalid-address message.
      e.printStackTrace();
      if (show_errors) {
        Swing.dispatch_to_edt(new Message_dialog("Fehler beim Senden der E-Mail",
            "Mindestens eine E-Mail Adresse der Empfänger in \"" + description() + "\" ist leer oder ungültig.\n" +
                "Bitte überprüfen Sie die Angaben und versuchen Sie es erneut.\n" +
                "Die E-Mail wurde in den Postausgang verschoben, kann aber erst nach Berichtigung versendet" +
                " werden.",
            LogUtils.ERROR
                .intValue())::show);
      }
      return false;
    } catch (MessagingException e) {
      // Any other messaging failure, such as a refused or timed-out connection, is reported as an
      // unreachable server.
      e.printStackTrace();
      if (show_errors) {
        Swing.dispatch_to_edt(new Message_dialog("Fehler beim Senden der E-Mail",
          "Postausgangsserver: Verbindung konnte nicht hergestellt werden.\n" +
            "Bitte überprüfen Sie Ihre Internetverbindung und die Angaben von Host und Port.\n" +
            "Die E-Mail wurde in den Postausgang verschoben.\n" +
            "Sie können sie von dort manuell versenden oder beim nächsten IMA-Start" +
            " automatisch versenden lassen.",
          LogUtils.ERROR.intValue())::show);
      }
      return false;
    }

    set("State", "send");
    // Reached only after sendMessage returned; setTimestamp stores the document, and a failure
    // there is logged without changing the true result.
    setTimestamp();
    return true;
  }


  /**
   * Sammelt die Anhänge der E-Mail als Paare aus Datei und Dateiname.
   *
   * @param session Session
   * @throws Exception Diverse Exceptions
   */
  private List<Map.Entry<File, String>> get_attachments(Session session) throws Exception {
    // Incoming mails become one .eml file each; any other document is printed, possibly into
    // several files, giving one entry per printing; null entries are skipped.
    List attachments = new ArrayList();
    for (Managed_document doc : (Managed_relation_list) get("Attachment", true)) {
      if (doc != null) {
        if (doc instanceof Mail_incoming) {
          Map.Entry attachment_entry = create_sync_attachment(session, (Mail_incoming) doc);
          if (attachment_entry != null) {
            attachments.add(attachment_entry);
          }
        } else {
          // The document is made rich, transformed and stored before its printings are read and
          // printed.
          doc.turn_into(Managed_document.StateType.RICH);
          doc.transform();
          doc.store(File_line.file_line("Mail_outgoing"));
          for (Printing printing : doc.getDocumentInfos()) {
            File printed_file = printing.print();
            String extension = Files.getExtension(printed_file);
            String name = printing.getName().trim();
            // The file extension is appended unless the name already ends with it: name "Rechnung"
            // with a .pdf file becomes "Rechnung.pdf", while "Rechnung.pdf" stays unchanged; a
            // file without extension leaves the name as is.
            if (!extension.isEmpty() && !name.matches("^.+\\." + extension + "$")) {
              name += "." + extension;
            }
            // Key is the printed file, value the name shown to the recipient; assemble_message
            // reads them in that order.
            attachments.add(new AbstractMap.SimpleImmutableEntry(printed_file, name));
          }
        }
      }
    }
    return attachments;
  }

  /**
   * Hilfsfunktion für `get_attachments`, welche einen Anhang für eine ({@link Mail_incoming})
   * generiert. Diese Funktion schreibt die Mail samt ihrer Dokumente als .eml Datei,
   * um von {@link #assemble_message(Session, List)} als Anhang hinzugefügt werden zu können.
   *
   * @param session       Mail Session
   * @param mail_incoming {@link Mail_incoming} Objekt, dessen Anhänge und Körper extrahiert werden sollen.
   * @return Tupel mit der .eml Datei und ihrem Dateinamen
   * @throws IOException
   */
  private Map.Entry<File, String> create_sync_attachment(Session session, Mail_incoming mail_incoming) throws IOException {
    // Created per call; every file placed in it goes through file_in_dir, so names taken from the
    // mail that resolve outside it are rejected.
    File temp_dir = Files.createTempDir("attachments");

    if (!temp_dir.exists()) {
      temp_dir.mkdir();
    }

    try {
      MimeMessage message = new MimeMessage(session);
      Multipart multipart = new MimeMultipart();

      message.setSubject(mail_incoming.xpath_text("Subject"));
      message.setFrom(new InternetAddress(mail_incoming.xpath_text("Sender/Address")));

      for (XML_node receiver_node : mail_incoming.xpath("Receiver/Address")) {
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(receiver_node.text()));
      }
      for (XML_node receiver_node : mail_incoming.xpath("CopyReceiver/Address")) {
        message.addRecipient(Message.RecipientType.CC, new InternetAddress(receiver_node.text()));
      }

      BodyPart body_part = new MimeBodyPart();
      String body_html = mail_incoming.xpath_text("BodyHTML");
      // The stored HTML body is Base64 text; it is decoded and read as UTF-8 before becoming the
      // text/html part.
      body_part.setContent(new String(StringUtil.base64_decode(body_html), StandardCharsets.UTF_8), "text/html");
      multipart.addBodyPart(body_part);

      // Each referenced document's file is checked out, copied into the temp folder under its
      // Source name and attached with its CID as Content-ID, so cid: links in the HTML body can
      // point at it.
      for (XML_node referenced_file : mail_incoming.xpath("References/Reference[@relation = 'Document']")) {
        Managed_document doc = Managed_document.load(referenced_file.xpath_text("@id"));
        File document = INTimeMachine.getInstance().checkOut(doc.id().absolute_id(),
                "ext." + doc.xpath_text("FileType"),
                1);

        File temp_file = file_in_dir(temp_dir, doc.xpath_text("Source"));

        Files.copyFile(document, temp_file);
        // deleteOnExit removes the copies and the .eml only when the JVM exits; the .eml must
        // still exist when assemble_message attaches it later.
        temp_file.deleteOnExit();

        MimeBodyPart attachment = new MimeBodyPart();
        attachment.attachFile(temp_file);
        attachment.setFileName(doc.xpath_text("Source"));
        attachment.setContentID(doc.xpath_text("CID"));
        multipart.addBodyPart(attachment);
      }

      message.setContent(multipart, "text/html");

      // A slash in the subject would name a folder, so it becomes an underscore in the file name.
      String eml_name = mail_incoming.xpath_text("Subject").replace('/', '_').replace('\\', '_') + ".eml";
      // Subject "Offer/Reply" yields "Offer_Reply.eml", which serves both as the file name and as
      // the attachment name.
      File temp_msg = file_in_dir(temp_dir, eml_name);
      temp_msg.deleteOnExit();
      try (FileOutputStream out = new FileOutputStream(temp_msg)) {
        message.writeTo(out);
      }
      return new AbstractMap.SimpleImmutableEntry<>(temp_msg, eml_name);
    } catch (Exception e) {
      // Every failure, including address parsing and checkout, is wrapped in IOException;
      // get_attachments passes it on and send then returns false.
      e.printStackTrace();
      throw new IOException(e);
    }
  }

  /**
   * Liefert die Datei mit dem angegebenen Namen innerhalb des Verzeichnisses.
   *
   * @throws IOException wenn der Name aus dem Verzeichnis hinausführt
   */
  private static File file_in_dir(File dir, String name) throws IOException {
    File file = new File(dir, name);
    // The trailing separator keeps a sibling folder whose path merely starts with the same
    // characters from passing the prefix test; a name like "../x.eml" resolves outside dir and is
    // rejected.
    String base = dir.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("Ungültiger Dateiname: " + name);
    }
    return file;
  }

  /**
   * Entschlüsselt das übergebene, verschlüsselt abgespeicherte Passwort.
   *
   * @return Postausgangspasswort entschlüsselt
   */
  private String decrypt_pwd(String pwd) throws AuthenticationFailedException {
    String_encrypter string_encrypter = new String_encrypter();
    // An empty stored password fails before decryption, with the same exception type as a rejected
    // login.
    if ("".equals(pwd)) {
      throw new AuthenticationFailedException("Passwort für Mailversand ist leer.");
    }

    try {
      return string_encrypter.decrypt(pwd);
    } catch (Exception e) {
      // Decryption errors are rethrown as authentication failures carrying the original message,
      // so callers handle them as wrong credentials.
      throw new AuthenticationFailedException(e.getMessage());
    }
  }

  /**
   * Erstellt die E-Mail mit Absender, Betreff, Text und Anhängen.
   */
  private MimeMessage assemble_message(Session session, List<Map.Entry<File, String>> attachments) {
    MimeMessage message = new MimeMessage(session);
    Multipart multipart = new MimeMultipart();

    try {
      // The sender is the mail address from pref, not the document's Sender_address.
      message.setFrom(new InternetAddress(pref.get_email()));
      message.setSubject(get("Subject", true).toString());

      BodyPart body_part = new MimeBodyPart();
      // Child elements and text nodes of Body are serialized in document order and joined, so the
      // body markup is sent as HTML.
      List body_nodes = xpath("/*/Body/*|/*/Body/text()");
      StringBuilder builder = new StringBuilder();
      for (XML_node body_node : (List<XML_node>) body_nodes) {
        builder.append(body_node.serialize());
      }
      body_part.setContent(builder.toString(), "text/html; charset=UTF-8");
      multipart.addBodyPart(body_part);

      for (Map.Entry attachment : attachments) {
        MimeBodyPart part = new MimeBodyPart();
        part.attachFile((File) attachment.getKey());
        part.setFileName((String) attachment.getValue());
        multipart.addBodyPart(part);
      }

      message.setContent(multipart, "text/html");

      // Message-IDs für Verlauf
      String references = get("Message_references", true).toString() + " " +
        get("Prev_message_id", true).toString();
      // Thread headers: with Message_references "<a>" and Prev_message_id "<b>", In-Reply-To is
      // "<b>" and References is "<a> <b>".
      message.addHeader("In-Reply-To", get("Prev_message_id", true).toString());
      message.addHeader("References", references);

    } catch (MessagingException | IOException e) {
      // Failures while reading attachment files, setting addresses or adding headers end up here.
      e.printStackTrace();
      System.out.println("Fehler beim Erstellen der E-Mail");
      throw new IllegalStateException("Fehler beim Erstellen der E-Mail", e);
    }
    return message;
  }

  /**
   * Wird nach erfolgreichem Senden aufgerufen. Setzt das Attribut 'sended'
   * bei den Receiver-Elementen auf den aktuellen Zeitpunkt und speichert die Mail.
   */
  private void setTimestamp() {
    // Every Receiver gets the same sent time, formatted as year-month-day and 24-hour time to the
    // second.
    List receivers = xpath("/Mail/Receiver");

    String sent_time = DateUtil.format("yyyy-MM-dd HH:mm:ss", new Date());

    for (XML_node receiver : (List<XML_node>) receivers) {
      ((JAXP_element) receiver).attr_val("sended", sent_time);
    }

    try {
      // The document is marked changed before it is stored under the Mail_outgoing file line; a
      // store failure is only logged.
      setChanged();
      store(File_line.file_line("Mail_outgoing"));
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Sendezeit der E-Mail konnte nicht gepspeichert werden");
    }
  }

  private Properties session_properties() {
    // Stays null when the local host name cannot be resolved, and then mail.smtp.localhost is not
    // set.
    String host_name = null;
    try {
      host_name = InetAddress.getLocalHost().getHostName();
      // Only ASCII letters are kept from the host name's bytes: "my-pc.local" becomes "mypclocal";
      // digits, dots, hyphens and non-ASCII bytes are dropped.
      byte[] original = host_name.getBytes();
      byte[] filtered = new byte[original.length];
      int length = 0;
      for (byte b : original) {
        if ((b >= 65 && b <= 90) || (b >= 97 && b <= 122)) {
          filtered[length++] = b;
        }
      }
      host_name = new String(Arrays.copyOfRange(filtered, 0, length));
    } catch (UnknownHostException e) {
      System.out.println("Could not read localhost name");
      e.printStackTrace();
    }

    Properties session_properties = new Properties();
    session_properties.put("mail.transport.protocol", "smtp");
    // Connect timeout in milliseconds, so 10000 means ten seconds.
    session_properties.put("mail.smtp.connectiontimeout", 10000);
    session_properties.put("mail.smtp.host", pref.get_host());
    session_properties.put("mail.smtp.port", pref.get_port());
    // The protocol setting is inserted into the key; a value of starttls, for example, gives
    // mail.smtp.starttls.enable.
    session_properties.put("mail.smtp." + pref.get_protocol() + ".enable", true);
    session_properties.put("mail.smtp.auth", true);

    if (host_name != null) {
      session_properties.put("mail.smtp.localhost", host_name);
    }
    return session_properties;
  }

  /**
   * Returns a pair: [0] is "email" or "user" for the login that connected, with [1] "connected";
   * if neither works, [0] stays null and [1] holds the message from the first attempt.
   */
  public String[] test_connectivity(String pwd) {
    pref = Preferences.app_preferences();
    Session session = Session.getInstance(session_properties());
    String[] path_and_result = new String[2];
    String decrypted_pwd = null;

    try {
      decrypted_pwd = decrypt_pwd(pwd);
      // The first attempt logs in with the configured mail address on the session's default
      // transport.
      Transport transport = session.getTransport();
      transport.connect(pref.get_email(), decrypted_pwd);
      transport.close();
      path_and_result[0] = "email";
      path_and_result[1] = "connected";
      return path_and_result;
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
      path_and_result[1] = "Anbieter konnte nicht gefunden werden, bitte Daten überprüfen.";
    } catch (AuthenticationFailedException e) {
      e.printStackTrace();
      path_and_result[1] = "Benutzer oder Passwort falsch.";
    } catch (MessagingException e) {
      e.printStackTrace();
      path_and_result[1] = "Verbindung konnte nicht hergestellt werden. Bitte überprüfen Sie Host und Port.";
    }

    // The second attempt uses the user name; its failure is swallowed so the first attempt's
    // message is kept.
    try {
      Transport transport = session.getTransport("smtp");
      transport.connect(pref.get_user(), decrypted_pwd);
      transport.close();
      path_and_result[0] = "user";
      path_and_result[1] = "connected";
      return path_and_result;
    } catch (MessagingException e) {
      return path_and_result;
    }
  }
  /**
   * Shared by all instances; its single thread runs the post-store jobs one after another.
   */
  private static final ScheduledExecutorService store_executor_service = Executors.newSingleThreadScheduledExecutor();

  @Override
  protected void on_post_store(boolean async) {
    // resolve addresses refering to an existing "person", "company" or "supplier" object.
    store_executor_service.schedule(() -> {
          // Runs 1 ms after the store on the executor thread; drafts are left alone.
          try {
            if (xpath_bool("@state eq 'draft'")) {
              return;
            }
            // Only receivers flagged custom are looked up, and only an address matching exactly
            // one Person, Company or Supplier by E-Mail is resolved; zero or several matches leave
            // the receiver untouched.
            List<XML_node> outgoing_recipients = xpath("/*/Receiver[@custom = 'true']");
            for (XML_node outgoing_recipient : outgoing_recipients) {
              String address = ((JAXP_element) outgoing_recipient).attr_val("address");
              Managed_fetch_request fetch_request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Person",
                      "Company",
                      "Supplier");
              fetch_request.add(new Predicate("E-Mail", "eq", address));
              List<Managed_document> results = fetch_request.execute();
              if (results.size() == 1) {
                Managed_document document = results.getFirst();
                if (document != null) {
                  String id = document.id().absolute_id();
                  // The reference role is built from the receiver's type, for example Receiver_cc.
                  add_reference("Receiver_" + ((JAXP_element) outgoing_recipient).attr_val("type"), id);
                  // Titel, Vorname and Name are joined with single spaces, skipping empty values
                  // and "[]".
                  String name = Stream
                          .of(document.get("Titel", true).toString(),
                                  document.get("Vorname", true).toString(),
                                  document.get("Name", true).toString())
                          .filter(s -> s != null && !s.isEmpty() && !s.equals("[]"))
                          .collect(Collectors.joining(" "));
                  ((JAXP_element) outgoing_recipient).remove_attr("custom");
                  ((JAXP_element) outgoing_recipient).attr_val("id", id);
                  ((JAXP_element) outgoing_recipient).attr_val("address", outgoing_recipient.text());
                  // The element text, just copied into the address attribute, is replaced by the
                  // joined name; with custom removed, later stores skip this receiver.
                  outgoing_recipient.setText(name);
                }
              }
            }
          } catch (Managed_exception me) {
            // A lookup error is reported and ends the job; receivers handled before the error keep
            // their changes.
            Error_support.report(me);
          }
        },
      1,
      TimeUnit.MILLISECONDS);
  }


  @Override
  public Optional<Customer> related_person() {
    // Outgoing mails never report a related person.
    return Optional.empty();
  }

  @Override
  protected boolean on_pre_transform(Managed_transformation_chain transform_mgr, Abstract_document doc, Map<Object, Object> params, boolean async) {
    // The template branch runs first and sets add_signature again, so the block below also passes
    // add_signature in the same call.
    if (use_template) {
      params.put("use-template", use_template);
      use_template = false;
      add_signature();
    }
    if (add_signature) {
      params.put("add_signature", add_signature);
      add_signature = false;
    }
    return super.on_pre_transform(transform_mgr, doc, params, async);
  }

  public void add_signature() {
    this.add_signature = true;
  }

  public void use_template() {
    // Requesting a template always requests the signature too.
    this.use_template = true;
    add_signature();
  }
}
