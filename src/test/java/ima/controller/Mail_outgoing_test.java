/*
 * Tests outgoing mail against a local SMTP server that the class setup starts once on a free port,
 * with a single account read from users.properties. The setup also installs an application
 * advisor, a file resolver and a default managed context, so mail documents can be made and the
 * preferences read from a file without a database. It then writes preferences.xml into the local
 * app data, pointing at that server with the encrypted password. Each test either sends a mail and
 * inspects what the server received, or calls test_connectivity with an encrypted right or wrong
 * password.
 */
package ima.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.ApplicationConfiguration;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.cache.impl.GlobalCacheCoordinator;

import ima.stub.smtp_server.Smtp_server;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_file_resolver;

import net.evvemex.crypt.String_encrypter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mail preferences point at the SMTP stand-in on loopback: a mail is sent and found there,
 * the connection test of the preferences logs in there, and a wrong password is refused.
 */
public class Mail_outgoing_test {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests: started once in open and stopped in close, so messages received by one
	 * test remain visible to the others.
	 */
	private static Smtp_server smtp;
	/**
	 * Holds the account file and the folder where the server writes received mails as .eml files.
	 */
	private static File smtp_data;

	@BeforeClass
	public static void open() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// Set before any String_encrypter is made, so the passwords encrypted here and in the
		// tests use the same key as the send path.
		System.setProperty("net.evvemex.crypt.key", "0123456789abcdef0123456789abcdef");
		smtp_data = tmp.newFolder("smtp");
		// One address=password line; "geheim" matches this account, so the wrong-password test
		// uses "falsch".
		Files.writeString(new File(smtp_data, "users.properties").toPath(), "makler@example.org=geheim\n");
		smtp = new Smtp_server(smtp_data);
		// Port 0 asks for any free port; the chosen one is read back through smtp.port() when the
		// preferences are written.
		smtp.start(0);

		// Vendor "evvemex" and name "ima" match the file resolver installed below, so
		// configurations resolve under the same application.
		ApplicationServerAdvisor advisor = new ApplicationServerAdvisor() {
			@Override
			public String getVendor() {
				return "evvemex";
			}

			@Override
			public String name() {
				return "ima";
			}

			@Override
			public ApplicationConfiguration getConfiguration() {
				return new ApplicationConfiguration("evvemex", "ima");
			}
		};
		advisor.setVersion(new Application_version(new Properties()));
		Application.getInstance().setAdvisor(advisor);
		Managed_file_resolver.setManagedResolver(new Managed_file_resolver("evvemex", "ima"));
		GlobalCacheCoordinator caches = new GlobalCacheCoordinator();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// the preferences are a file of the local app data: no database needed
		Managed_context.setDefaultContext(new Managed_context(caches.newCacheCoordinator(Managed_context.class.getName()), executor));

		// the mail preferences of this installation: the stand-in's address, the login
		File app_data = advisor.getUserData().getLocalAppData();
		// A fresh temporary home has no app data folder yet, and writeString fails without it.
		app_data.mkdirs();
		// The port comes from the running server, and the password is stored encrypted, as
		// test_connectivity and send expect.
		Files.writeString(new File(app_data, "preferences.xml").toPath(), "<Preferences><Email><Account>"
				+ "<Connection_type>email</Connection_type><SMTPEmail>makler@example.org</SMTPEmail><SMTPUser>makler@example.org</SMTPUser>"
				+ "<SMTPPassword>" + new String_encrypter().encrypt("geheim") + "</SMTPPassword>"
				+ "<SMTPHost>127.0.0.1</SMTPHost><SMTPPort>" + smtp.port() + "</SMTPPort><Protocol>starttls</Protocol>"
				+ "</Account></Email></Preferences>");
	}

	@AfterClass
	public static void close() throws Exception {
		smtp.stop();
	}

	@Test
	public void a_mail_is_sent_and_found_at_the_smtp_server() throws Exception {
		Mail_outgoing mail = (Mail_outgoing) Managed_document.create("evvemex/ima/mail/outgoing/1.1/config.xml");
		mail.turn_into(Managed_document.StateType.RICH);
		mail.set("Subject", "Ihr Vertrag");
		mail.set("Sender_address", "makler@example.org");
		mail.set_value("/Mail/Body", "Ihr Vertrag ist verlängert. Grüße");
		mail.set_value("/Mail/Receiver/@type", "to");
		mail.set_value("/Mail/Receiver/@address", "erika@example.org");

		assertTrue("the mail was not sent", mail.send(false));
		smtp.write_received();
		MimeMessage[] received = smtp.received();
		// Exactly one message, since this is the only test in the class that calls send.
		assertEquals(1, received.length);
		assertEquals("Ihr Vertrag", received[0].getSubject());
		assertEquals("erika@example.org", received[0].getAllRecipients()[0].toString());
		// the text in the charset its header names
		assertTrue(((MimeMultipart)received[0].getContent()).getBodyPart(0).getContent().toString().contains("verlängert. Grüße"));
		// The first received mail is written as mail/1.eml.
		assertTrue(new File(smtp_data, "mail/1.eml").isFile());
		assertEquals("send", mail.get("State", true).toString());
	}

	@Test
	public void the_connection_test_logs_in_at_the_smtp_server() throws Exception {
		String[] result = new Mail_outgoing().test_connectivity(new String_encrypter().encrypt("geheim"));
		// The first element echoes Connection_type from the preferences, the second the outcome.
		assertArrayEquals(new String[] {"email", "connected"}, result);
	}

	@Test
	public void a_wrong_password_is_refused() throws Exception {
		String[] result = new Mail_outgoing().test_connectivity(new String_encrypter().encrypt("falsch"));
		assertEquals("Benutzer oder Passwort falsch.", result[1]);
	}
}
