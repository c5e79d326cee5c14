package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_data_model;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.crypt.String_encrypter;
import net.evvemex.ima.gui.node.Incoming_mail_ui_node;
import net.evvemex.ima.gui.action.Apply_template_to_bulk_mail_action;
import net.evvemex.ida.gui.data.IDAXMLDataModel;
import net.evvemex.xml.om.types.ImaConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_task;

import ima.stub.smtp_server.Smtp_server;
import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * The mail jobs, through the mail configurations of src/main/resources/evvemex/ima/mail and
 * template: a mail about a customer sent to the SMTP stand-in with the SMTP account of the
 * preferences, a mail template applied to the mails of a bulk mail, a customer without a mail address
 * refused, the SMTP test of the preferences.
 */
public class Mail_jobs_test
{
	static final String PERSON = "evvemex/ima/person/1.2/config.xml";
	static final String OUTGOING = "evvemex/ima/mail/outgoing/1.1/config.xml";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Smtp_server smtp;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		System.setProperty("net.evvemex.crypt.key", "0123456789abcdef0123456789abcdef");
		store = Ima_test_application.start(tmp.newFolder("ima"));
		for ( String[] entity : new String[][] { { "Mail", "evvemex/ima/mail/1.1/config.xml" },
			{ "Template", "evvemex/ima/template/1.1/config.xml" }, { "News", "evvemex/ima/news/1.1/config.xml" },
			{ "License", "evvemex/ima/license/1.1/config.xml" }, { "Preferences", "evvemex/ima/preferences/1.1/config.xml" } } )
			Managed_configuration.file_resolver().addEntityToPathMapping(entity[0], entity[1]);

		// the SMTP stand-in, with the broker's account
		File data = tmp.newFolder("smtp");
		Files.writeString(new File(data, "users.properties").toPath(), "makler@example.org=geheim\n");
		smtp = new Smtp_server(data);
		smtp.start(0);

		// the account in the preferences, as the preferences view stores it (password encrypted)
		Preferences preferences = Preferences.app_preferences();
		preferences.transform(true);
		preferences.set_value("/*/SMTP", "true");
		preferences.set_value("/*/Email/Account/SMTPEmail", "makler@example.org");
		preferences.set_value("/*/Email/Account/SMTPHost", "127.0.0.1");
		preferences.set_value("/*/Email/Account/SMTPPort", String.valueOf(smtp.port()));
		preferences.set_value("/*/Email/Account/SMTPPassword", new String_encrypter().encrypt("geheim"));
		preferences.setChanged();
		assertTrue(preferences.store(File_line.file_line("preferences")));
	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( smtp != null )
			smtp.stop();
		if ( store != null )
			store.close();
	}

	private static Managed_document person(String anrede, String vorname, String name, String email) throws Exception
	{
		Managed_document person = Managed_configuration.config_by_path(PERSON).create();
		person.turn_into(Managed_document.StateType.RICH);
		person.set("Anrede", anrede);
		person.set("Vorname", vorname);
		person.set("Name", name);
		person.set("E-Mail", email);
		person.assign();
		person.setChanged(true);
		assertTrue(person.store(File_line.file_line("person")));
		return person;
	}

	/// a mail about the customer, as the customer's "E-Mail versenden" makes it
	/// (IMA_ui_node.create_outgoing: Person and Kunde; the customer is its receiver)
	private static Mail_outgoing mail_to(Managed_document customer, String subject, String text) throws Exception
	{
		Mail_outgoing mail = (Mail_outgoing)Managed_configuration.config_by_path(OUTGOING).create();
		mail.turn_into(Managed_document.StateType.RICH);
		mail.set("Type", "outgoing");
		mail.set("Subject", subject);
		mail.xml_root_element().emplace_element("Body").append_element("p").setText(text);
		mail.add_reference("Person", customer.id().absolute_id());
		mail.add_reference("Kunde", customer.id().absolute_id());
		mail.transform(true);
		mail.assign();
		mail.setChanged(true);
		assertTrue(mail.store(File_line.file_line("create_email")));
		return mail;
	}

	@Test
	public void write_and_send_a_mail_about_a_customer() throws Exception
	{
		Managed_document customer = person("Frau", "Erika", "Post", "erika@example.org");
		Mail_outgoing mail = mail_to(customer, "Ihre Police", "Anbei Ihre Police.");
		assertEquals("erika@example.org", mail.xpath_text("/Mail/Receiver[@type = 'to']/@address"));
		assertEquals("Erika Post", mail.xpath_text("/Mail/Receiver[@type = 'to']").trim());
		// its view shows the receiver and offers to send it
		XML_node view = mail.transform(mail.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement();
		assertEquals("Erika Post <erika@example.org>", view.xpath_text("//Label[@id = 'receiver-1']/@text"));
		assertEquals(1, view.xpath("//Action[@command = 'cmd_send_email']").size());

		int before = smtp.received().length;
		assertTrue(mail.send(false));

		MimeMessage[] received = smtp.received();
		assertEquals(before + 1, received.length);
		MimeMessage sent = received[received.length - 1];
		assertEquals("Ihre Police", sent.getSubject());
		assertEquals("makler@example.org", sent.getFrom()[0].toString());
		assertEquals("erika@example.org", sent.getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(((MimeMultipart)sent.getContent()).getBodyPart(0).getContent().toString().contains("Anbei Ihre Police."));
		Managed_document stored = store.load(mail.id(), null, Managed_document.StateType.RICH);
		assertEquals("send", stored.get("State"));
		assertFalse(stored.xpath_text("/Mail/Receiver/@sended").isEmpty());
	}

	/// an incoming mail forwarded as the attachment of a mail, its subject with a slash: it goes along as its .eml
	@Test
	public void an_incoming_mail_with_a_slash_in_its_subject_forwarded() throws Exception
	{
		Mail_incoming incoming = (Mail_incoming)Managed_document.create("evvemex/ima/mail/incoming/1.1/config.xml");
		incoming.turn_into(Managed_document.StateType.RICH);
		incoming.set("Subject", "Rechnung 03/2025");
		incoming.set("Sender", "kunde@example.org");
		incoming.assign();
		incoming.setChanged(true);
		assertTrue(incoming.store(File_line.file_line("inbox")));
		Mail_outgoing mail = mail_to(person("Frau", "Erika", "Weiter", "erika@example.org"), "WG: Rechnung", "Zur Kenntnis.");
		mail.add_reference("Attachment", incoming.id().absolute_id());

		int before = smtp.received().length;
		assertTrue(mail.send(false));
		MimeMultipart parts = (MimeMultipart)smtp.received()[before].getContent();
		assertEquals(2, parts.getCount());
		assertEquals("Rechnung 03_2025.eml", parts.getBodyPart(1).getFileName());
	}

	/// the e-mail level of the preferences: its "Test" (Preferences_ui_node runs test_connectivity
	/// with the password it has just encrypted) with the account and with a wrong password
	@Test
	public void the_smtp_test_of_the_preferences() throws Exception
	{
		Preferences preferences = Preferences.app_preferences();
		assertEquals("connected", new Mail_outgoing().test_connectivity(new String_encrypter().encrypt("geheim"))[1]);
		assertEquals("Benutzer oder Passwort falsch.", new Mail_outgoing().test_connectivity(new String_encrypter().encrypt("falsch"))[1]);

		// the level chosen in the view, its name, the account's check box as the view stores it
		// (yes/no), the Test button and the encryptions to choose from
		preferences.set_value("/*/SMTP", "yes");
		XML_node view = preferences.transform(preferences.configuration().getTemplate("dialog"),
			new java.util.HashMap<>(java.util.Map.of("wizard_level", "Email"))).getRootElement();
		assertEquals("Email", view.xpath_text("//Wizard/@currentLevel"));
		assertEquals("E-Mail", view.xpath_text("//Level[@name = 'Email']/@caption"));
		assertEquals("true", view.xpath_text("//CheckBox[@id = 'field-SMTP']/@selected"));
		assertEquals("cmd_save_email_data", view.xpath_text("//Level[@name = 'Email']//Button/@command"));
		assertEquals("STARTTLS SSL/TLS", view.xpath_text("string-join(//ComboBox[@id = 'field-Protocol']/Item[@name], ' ')"));
		preferences.set_value("/*/SMTP", "true");

		// the password typed (kept under Temp, which its check keeps) is stored encrypted only
		preferences.set_value("/*/Temp/Email/Account/SMTPPasswordPlain", "klartext");
		preferences.setChanged();
		assertTrue(preferences.store(File_line.file_line("preferences")));
		String stored = Files.readString(new File(preferences.id().absolute_id().replaceFirst("^file:", "")).toPath());
		assertTrue(stored, stored.contains("<SMTPPassword") && !stored.contains("<Temp"));
	}

	@Test
	public void a_customer_without_a_mail_address_is_refused() throws Exception
	{
		Managed_document customer = person("Herr", "Otto", "Ohnepost", "");
		Mail_outgoing mail = mail_to(customer, "Termin", "Bitte melden Sie sich.");
		int before = smtp.received().length;

		assertFalse(mail.send(false));

		assertEquals(before, smtp.received().length);
		assertFalse("send".equals(store.load(mail.id(), null, Managed_document.StateType.RICH).get("State")));
	}

	/// an incoming mail of the inbox as the sync stores it (Betreff, Inhalt): opened, it is read, keeps its
	/// subject and shows its text as it came (bound to no Body it lacks); marked unread and archived from
	/// its popup (Incoming_mail_ui_node)
	@Test
	public void an_incoming_mail_read_and_marked() throws Throwable
	{
		Mail_incoming mail = (Mail_incoming)Managed_document.create("evvemex/ima/mail/incoming/1.1/config.xml");
		mail.turn_into(Managed_document.StateType.RICH);
		mail.set("Betreff", "Schadenmeldung");
		mail.set("Sender", "kunde@example.org");
		mail.set("Inhalt", "Ein Wasserschaden.");
		mail.assign();
		mail.setChanged(true);
		assertTrue(mail.store(File_line.file_line("inbox")));

		mail.create_ui_document(null, "dialog", new java.util.HashMap<>()).transform(true);
		assertTrue(mail.isRead());
		assertEquals("Schadenmeldung", mail.description());
		XML_node view = mail.transform(mail.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement();
		assertEquals("false", view.xpath_text("//TextPane/@editable"));
		assertEquals("", view.xpath_text("//TextPane/@path"));

		List<UI_node> node = List.of(new Incoming_mail_ui_node(mail));
		assertTrue(UI_node_task.start("cmd_flag_unread", new java.util.HashMap<>(), node, null));
		assertTrue(UI_node_task.start("cmd_flag_archive", new java.util.HashMap<>(), node, null));

		// (the flags are stored in the background: Mail_incoming.store_flagged_document)
		assertFalse(mail.isRead());
		assertTrue(mail.isArchive());
		// what its popup offers now: to mark it read and to take it out of the archive
		List<String> offered = new ArrayList<>();
		Incoming_mail_ui_node again = new Incoming_mail_ui_node(mail);
		for ( Swing_action action : again.getActions() )
			if ( action.isEnabled() )
				offered.add(action.getActionCommand());
		assertTrue(offered.toString(), offered.containsAll(List.of("cmd_flag_read", "cmd_flag_unarchive")));
		assertFalse(offered.contains("cmd_flag_archive"));
	}

	/// an incoming mail whose fields are set while it is thin keeps its sender address beside its
	/// sender (Sender/Address) when it is made rich from those fields
	@Test
	public void a_mail_opened_from_its_fields_keeps_sender_and_sender_address() throws Throwable
	{
		Mail_incoming mail = (Mail_incoming)Managed_document.create("evvemex/ima/mail/incoming/1.1/config.xml");
		mail.set("Sender", "kunde@example.org");
		mail.set("Sender_address", "Kunde <kunde@example.org>");
		mail.turn_into(Managed_document.StateType.RICH);
		assertEquals("kunde@example.org", mail.xml_root_element().xpath_text("/Mail/Sender/Address"));
		assertEquals("Kunde <kunde@example.org>", mail.xml_root_element().xpath_text("/Mail/Sender_address"));
	}

	/// the Posteingang (its list of the main window) names the senders of two incoming mails and shows which is read,
	/// marked from its popup ("Als gelesen markieren")
	@Test
	public void the_inbox_shows_the_senders_and_which_mail_is_read() throws Throwable
	{
		List<UI_node> read = new ArrayList<>();
		for ( String sender : List.of("anna@example.org", "bernd@example.org") )
		{
			Mail_incoming mail = (Mail_incoming)Managed_document.create("evvemex/ima/mail/incoming/1.1/config.xml");
			mail.turn_into(Managed_document.StateType.RICH);
			mail.set("Betreff", "Anfrage");
			mail.set("Sender", sender);
			mail.assign();
			mail.setChanged(true);
			assertTrue(mail.store(File_line.file_line("inbox")));
			read = List.of(new Incoming_mail_ui_node(mail));
		}
		assertTrue(UI_node_task.start("cmd_flag_read", new java.util.HashMap<>(), read, null));

		java.util.Map<Object, Object> parameters = new java.util.HashMap<>(java.util.Map.of("sitemapLevelId", "inboxPage"));
		Managed_ui_document page = ImaConfig.getImaConfiguration().create_ui_document(null, "mainWindow", parameters);
		page.transform(true, parameters);
		XML_element view = page.xml_root_element();
		Managed_data_model model = (Managed_data_model)page.markup_processor().getObject(view.xpath_elem("//FetchRequestDataProvider"));
		Meta_data sender = (Meta_data)page.markup_processor().getObject(view.xpath_elem("//ColumnMetaData[@caption = 'Absender']"));
		Meta_data gelesen = (Meta_data)page.markup_processor().getObject(view.xpath_elem("//ColumnMetaData[@caption = 'Gelesen']"));
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		java.util.Map<Object, String> shown = new java.util.HashMap<>();
		for ( int i = 0; i < model.getRecordCount(); i++ )
			shown.put(model.getRecord(i).getValue(sender), String.valueOf(model.getRecord(i).getValue(gelesen)));
		assertTrue(shown.toString(), shown.containsKey("anna@example.org") && !shown.get("anna@example.org").equals("true"));
		assertEquals("true", shown.get("bernd@example.org"));
	}

	/// a new mail template ("Neue E-Mail-Vorlage") and a new mail ("Neue E-Mail"), made as cmd_new makes them: each view
	/// has the Body its TextPane is bound to (Editor_binding writes the text typed into that node), and the text is kept
	@Test
	public void a_new_template_and_a_new_mail_keep_the_text_typed_into_them() throws Throwable
	{
		for ( String config : List.of("evvemex/ima/template/mail/1.1/config.xml", OUTGOING) )
		{
			Managed_document record = Ima_test_application.create(new java.util.HashMap<>(java.util.Map.of("config", config)));
			record.create_ui_document(null, "dialog", new java.util.HashMap<>()).transform();
			ixrerix.XML_element body = record.xpath_elem("/*/Body");
			assertTrue("the node of the view's text: " + config, body != null);
			body.append_element("p").setText("Alles Gute, {Vorname}!");
			record.setChanged(true);
			assertTrue(record.store(File_line.file_line("new record")));
			assertEquals("Alles Gute, {Vorname}!", store.load(record.id(), null, Managed_document.StateType.RICH).xpath_text("/*/Body/p"));
		}
	}

	/// a new mail ("Neue E-Mail" of Postausgang, cmd_new) addressed in its view: the address typed into its field An
	/// is the receiver it is sent to
	@Test
	public void a_new_mail_addressed_in_its_view() throws Throwable
	{
		Mail_outgoing mail = (Mail_outgoing)Ima_test_application.create(new java.util.HashMap<>(java.util.Map.of("config", OUTGOING)));
		mail.create_ui_document(null, "dialog", new java.util.HashMap<>()).transform();
		XML_node view = mail.transform(mail.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement();
		// typed as the field's binding writes it: into the node of its path
		mail.xpath_elem(view.xpath_text("//TextField[@id = 'receiver-1']/@path")).setText("neu@example.org");
		mail.set("Subject", "Ihr Termin");
		mail.transform(true);

		int before = smtp.received().length;
		assertTrue(mail.send(false));
		assertEquals("neu@example.org", smtp.received()[before].getRecipients(Message.RecipientType.TO)[0].toString());
	}

	/// a bulk mail of two customers as their "Serienmail versenden" makes it (Contact_base_ui_node): the template chosen
	/// in its view applied to its mails, the bulk mail kept when its view is left
	@Test
	public void a_template_applied_to_a_bulk_mail_of_two_customers() throws Throwable
	{
		Managed_document template = Managed_configuration.config_by_path("evvemex/ima/template/mail/1.1/config.xml").create();
		template.turn_into(Managed_document.StateType.RICH);
		template.set("Name", "Jahresgespräch");
		template.set("Subject", "Ihr Jahresgespräch, {Vorname} {Name}");
		template.xml_root_element().emplace_element("Body").append_element("p").setText("Guten Tag {Anrede} {Name},");
		template.assign();
		template.setChanged(true);
		assertTrue(template.store(File_line.file_line("template")));

		Bulk_mail bulk = (Bulk_mail)Managed_document.create("evvemex/ima/mail/bulk/1.1/config.xml");
		List<Mail_outgoing> mails = new ArrayList<>();
		// the mails of the bulk mail, as the customers' "Serienmail" makes them (Contact_base_ui_node)
		for ( Managed_document customer : List.of(person("Frau", "Anna", "Eins", "anna@example.org"),
			person("Herr", "Bernd", "Zwei", "bernd@example.org")) )
		{
			Mail_outgoing out = (Mail_outgoing)Managed_document.create(OUTGOING);
			out.turn_into(Managed_document.StateType.RICH);
			out.assign();
			out.set("State", "transient");
			out.add_reference("Bulk", bulk.id().absolute_id());
			out.add_reference("Kunde", customer.id().absolute_id());
			out.add_reference("Person", customer.id().absolute_id());
			out.add_reference("Receiver_to", customer.id().absolute_id());
			out.set_value("/*/Checked", "yes");
			assertTrue(out.store(File_line.file_line("bulk")));
			bulk.add_mail(out);
			mails.add(out);
		}
		// leaving its view keeps the bulk mail made with its mails
		managed_data.Managed_ui_document view = bulk.create_ui_document();
		view.persist_model();
		assertTrue(store.load(bulk.id(), null, Managed_document.StateType.RICH) != null);
		// the template chosen in the view's field Vorlage, as Relation_field takes it (doInsert, push)
		bulk.relation_info("Vorlage").storeDocument(template, bulk, null, File_line.file_line("doInsert"));
		bulk.setChanged();
		bulk.transform();

		// the bulk mail's view lists them: its table's query, run as Relation_table_node runs it
		String query = bulk.transform(bulk.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement()
			.xpath_elem("//RelationTable[@name = 'Mails']/query").serialize().split("<query>")[1].split("</query>")[0];
		assertEquals(2, store.queryDocument(query).getRootElement().child_elements().size());

		Apply_template_to_bulk_mail_action action = new Apply_template_to_bulk_mail_action();
		// run from the bulk mail's view, with the template chosen there
		action.putParameter(Apply_template_to_bulk_mail_action.PARENT_UI_DOCUMENT, view);
		assertTrue(action.execute());
		// and keeps it listed by its template's name (page Serienmails)
		view.persist_model();
		Managed_document stored = store.load(bulk.id(), null, Managed_document.StateType.RICH);
		assertEquals(template.id().absolute_id(), stored.xpath_text("/Bulk/Template"));
		assertEquals("Jahresgespräch", stored.description());

		Managed_document first = store.load(mails.get(0).id(), null, Managed_document.StateType.RICH);
		Managed_document second = store.load(mails.get(1).id(), null, Managed_document.StateType.RICH);
		assertEquals(template.id().absolute_id(), first.xpath_text("/Mail/Template"));
		assertEquals("Ihr Jahresgespräch, Anna Eins", first.xpath_text("/Mail/Subject"));
		assertEquals("Guten Tag Frau Eins,", first.xpath_text("/Mail/Body/p"));
		assertEquals("Ihr Jahresgespräch, Bernd Zwei", second.xpath_text("/Mail/Subject"));
		assertEquals("Guten Tag Herr Zwei,", second.xpath_text("/Mail/Body/p"));
		assertEquals("bernd@example.org", second.xpath_text("/Mail/Receiver[@type = 'to']/@address"));
	}

	/// a mail added to a bulk mail with "Neu" of its list Mails (Relation_component_base.doCreate: the relation's new
	/// mail with the reference Bulk), addressed in its view and left: "Vorlage anwenden" and "Senden" take it
	@Test
	public void a_mail_added_to_a_bulk_mail_with_neu() throws Throwable
	{
		Managed_document template = Managed_configuration.config_by_path("evvemex/ima/template/mail/1.1/config.xml").create();
		template.turn_into(Managed_document.StateType.RICH);
		template.set("Subject", "Unser Herbstangebot");
		template.assign();
		template.setChanged(true);
		assertTrue(template.store(File_line.file_line("template")));
		Bulk_mail bulk = (Bulk_mail)Managed_document.create("evvemex/ima/mail/bulk/1.1/config.xml");
		managed_data.Managed_ui_document view = bulk.create_ui_document();
		view.persist_model();
		Managed_document mail = bulk.relation_info("Mails").createDocument("Mail", view, "Bulk");
		managed_data.Managed_ui_document mail_view = mail.create_ui_document(null, "dialog", new java.util.HashMap<>());
		mail_view.transform();
		XML_node fields = mail.transform(mail.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement();
		mail.xpath_elem(fields.xpath_text("//TextField[@id = 'receiver-1']/@path")).setText("neu@example.org");
		mail.setChanged(true);
		mail_view.persist_model();

		Apply_template_to_bulk_mail_action action = new Apply_template_to_bulk_mail_action();
		action.putParameter(Apply_template_to_bulk_mail_action.PARENT_UI_DOCUMENT, view);
		action.putParameter("template_id", template.id().absolute_id());
		assertTrue(action.execute());
		Managed_document stored = store.load(mail.id(), null, Managed_document.StateType.RICH);
		assertEquals("Unser Herbstangebot", stored.xpath_text("/Mail/Subject"));
		assertEquals("yes", stored.get("Checked"));
	}

	/// a bulk mail's list Mails shows each mail's state in its column Status, as the outbox shows its field State
	@Test
	public void a_bulk_mails_list_shows_the_state_of_its_mails() throws Throwable
	{
		Bulk_mail bulk = (Bulk_mail)Managed_document.create("evvemex/ima/mail/bulk/1.1/config.xml");
		bulk.turn_into(Managed_document.StateType.RICH);
		Mail_outgoing out = (Mail_outgoing)Managed_document.create(OUTGOING);
		out.turn_into(Managed_document.StateType.RICH);
		out.assign();
		out.set("State", "outbox");
		out.add_reference("Bulk", bulk.id().absolute_id());
		assertTrue(out.store(File_line.file_line("bulk")));
		// the table's model as Relation_table_node makes it: its query's rows, a column read by its path
		XML_node table = bulk.transform(bulk.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement()
			.xpath_elem("//RelationTable[@name = 'Mails']");
		String query = table.xpath_elem("query").serialize().split("<query>")[1].split("</query>")[0];
		IDAXMLDataModel model = new IDAXMLDataModel(bulk, (ixrerix.XML_element)store.queryDocument(query));
		Meta_data status = Meta_data.create();
		status.setName(table.xpath_text("Column[@caption = 'Status']/@path"));
		model.addField(status);
		model.setRowXPath("/*/*");
		assertEquals("outbox", String.valueOf(model.getValueAt(status.getName(), 0)));
	}
}
