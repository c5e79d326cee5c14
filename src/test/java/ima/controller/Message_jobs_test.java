/*
 * Sends a mail record, with a customer and an archived file attached, through the secure message
 * handler to a local message server, then checks what that server wrote to its sent folder. open()
 * starts the embedded store, a message server on a folder holding one login, and the application
 * launcher pointed at that server's URL and public key. Both tests share this static state. Before
 * anything is sent, exchange_keys stores the login in the license, then generates keys and
 * synchronizes them with the server, because the handler refuses messages of a login whose keys
 * were never synchronized.
 */
package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.app.impl.Application;
import fad.app.impl.Application_launcher;
import fad.messaging.IMA_msg_error;
import fad.messaging.IMA_msg_handler;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.task.Task_base;

import ima.license.IMA_license;
import ima.stub.message_server.Message_server;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.XMLDB_persistent_store;

import net.evvemex.data.Import_handler;
import net.evvemex.ima.gui.action.Send_mails_helper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.Xml;

/**
 * A document sent as a message (mail/1.1, "Nachricht") through the secure message handler to the
 * message server stand-in, after the broker's key exchange (Send_mails_helper, as Mail_ui_node's
 * "Versenden" runs it), with the program's start configuration and the stand-in's public key as
 * start.sh hands it on.
 */
public class Message_jobs_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Message_server server;
	private static File data;

	@BeforeClass
	public static void open() throws Exception
	{
		// user.home points into the temporary folder so that anything the application keeps under
		// the home directory stays within this run's files; it is set before the application
		// starts.
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		System.setProperty("net.evvemex.crypt.key", "0123456789abcdef0123456789abcdef");
		store = Ima_test_application.start(tmp.newFolder("ima"));
		// The entity names Mail and License are mapped to their shipped configuration paths so
		// that records of these entities resolve to those configurations.
		for ( String[] entity : new String[][] { { "Mail", "evvemex/ima/mail/1.1/config.xml" },
			{ "License", "evvemex/ima/license/1.1/config.xml" } } )
			Managed_configuration.file_resolver().addEntityToPathMapping(entity[0], entity[1]);

		data = tmp.newFolder("message-server");
		// The server's user file holds one login with its password; the first test's key exchange
		// uses that pair, and the second test's other password is checked against it.
		Files.writeString(new File(data, "users.properties").toPath(), "makler=geheim\n");
		server = new Message_server(data);
		// Port 0 lets the server take a free port, which port() then reports for the destination
		// URL.
		server.start(0);
		Properties properties = new Properties();
		properties.setProperty("appxt.messageServer.destinationURL", "http://127.0.0.1:" + server.port() + "/ima/message");
		// The public key is read from server_public.asc in the server's data folder, so the server
		// has to be started before this line.
		properties.setProperty("appxt.evvemexSecureMessageHandler.publicServerKey", Files.readString(new File(data, "server_public.asc").toPath()));
		new Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, properties, false);
		ISynchronizeManager.deviceId = "1000";
	}

	@AfterClass
	public static void close() throws Exception
	{
		// Each field is checked for null because open() may have failed before setting it.
		if ( server != null )
			server.stop();
		if ( store != null )
			store.close();
	}

	/// the broker's key exchange, as Send_mails_helper runs it after the login dialog
	private static void exchange_keys(String login, String password) throws Exception
	{
		// The login is written to the license and stored first; generateKeys takes no password, so
		// the password is first checked in synchronizeKeys.
		IMA_license license = IMA_license.ima_license();
		license.username(login);
		license.setChanged();
		license.store(File_line.file_line("test"));
		ISynchronizeManager.getInstance().generateKeys(login, "broker@vendor.example");
		ISynchronizeManager.getInstance().synchronizeKeys(login, password);
	}

	@Test
	public void a_document_goes_out_through_the_message_server() throws Throwable
	{
		Managed_document customer = Managed_document.create(Mail_jobs_test.PERSON);
		customer.turn_into(Managed_document.StateType.RICH);
		customer.set("Name", "Brief");
		customer.assign();
		customer.setChanged(true);
		assertTrue(customer.store(File_line.file_line("person")));
		File file = tmp.newFile("Vollmacht.pdf");
		Files.writeString(file.toPath(), "%PDF-1.4 Vollmacht");
		Archive_main_view archive = new Archive_main_view();
		archive.id(new Managed_document_id());
		// The archive view's filter carries the customer's id, which ties the imported file to
		// that customer; the customer's Archiv relation then lists the new archive document.
		archive.xml_root_element(Xml.load("<Archive><Temp><Filters><Filter name='object_id'>" + customer.getId()
			+ "</Filter></Filters></Temp></Archive>", Xml.DocumentType.JAXP_TREE).getRootElement());
		new Import_handler().import_file(file, archive);
		List<Managed_document> documents = store.load(customer.id(), null, Managed_document.StateType.RICH).getRelational("Archiv");

		// The mail references the customer as Kunde and the first archive document as Attachment,
		// so both have to be stored before the mail is built.
		Mail mail = (Mail)Managed_document.create("evvemex/ima/mail/1.1/config.xml");
		mail.turn_into(Managed_document.StateType.RICH);
		mail.set("Subject", "Maklervollmacht");
		mail.add_reference("Kunde", customer.id().absolute_id());
		mail.add_reference("Attachment", documents.get(0).id().absolute_id());
		mail.assign();
		mail.setChanged(true);
		assertTrue(mail.store(File_line.file_line("mail")));

		exchange_keys("makler", "geheim");
		// A task with an empty asyncExecution fills both task arguments of Send_mails_helper; the
		// assertion needs send() to report success.
		Task_base task = new Task_base() {
			@Override
			protected void asyncExecution()
			{
			}
		};
		assertTrue(new Send_mails_helper(task, task, mail).send());

		// The server writes a received message into its sent folder, where the file is named for
		// this SendMail message.
		String sent = Files.readString(new File(data, "sent/1-SendMail.xml").toPath());
		assertTrue(sent, sent.contains("<user>makler</user>"));
		assertTrue(sent, sent.contains("<description>Maklervollmacht</description>"));
		// the archived file itself, base64
		assertTrue(sent, sent.contains("name=\"Vollmacht.pdf\" source=\"upload\" type=\"Import\">"
			+ Base64.getEncoder().encodeToString("%PDF-1.4 Vollmacht".getBytes()) + "</attachment>"));
		Managed_document stored = store.load(mail.id(), null, Managed_document.StateType.RICH);
		// A non-empty sended attribute on the reloaded mail shows that the send was also recorded
		// in the database, not only on the server.
		assertFalse(stored.xpath_text("/Mail/Receiver/@sended").isEmpty());
	}

	@Test
	public void a_wrong_password_and_keys_not_exchanged_are_refused() throws Throwable
	{
		try
		{
			// fail() throws an AssertionError, which the catch below does not take, so a wrong
			// password that is accepted ends the test.
			exchange_keys("makler", "falsch");
			fail("a wrong password is taken");
		}
		catch ( IMA_msg_error e )
		{
			assertEquals("LOGIN_FAILED", e.getCode());
		}
		// a login whose keys were made here but never exchanged with the server
		IMA_license license = IMA_license.ima_license();
		// This login is only set on the license, which is neither marked changed nor stored, and
		// its keys are generated but never synchronized.
		license.username("fremd");
		ISynchronizeManager.getInstance().generateKeys("fremd", "broker@vendor.example");
		Mail mail = (Mail)Managed_document.create("evvemex/ima/mail/1.1/config.xml");
		mail.turn_into(Managed_document.StateType.RICH);
		mail.set("Subject", "Anfrage");
		mail.assign();
		try
		{
			// The message goes straight to the handler bean rather than through Send_mails_helper,
			// so the refusal comes from the handler itself.
			Application.getObject("evvemexSecureMessageHandler", IMA_msg_handler.class).message(mail.generateMessage("SendMail"));
			fail("a message of a login without exchanged keys is taken");
		}
		catch ( IMA_msg_error e )
		{
			assertEquals("SYNCHRONISATION_REQUIRED", e.getCode());
		}
	}
}
