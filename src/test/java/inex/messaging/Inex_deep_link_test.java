/*
 * Runs the INEX message handler against an Inex_service started on a free loopback port with its
 * own data folder. The class setup order matters: user.home is redirected first, then the service
 * starts, then a headless ApplicationServerAdvisor is installed on the Application singleton. Only
 * after that is its local app data folder asked for, and a freshly generated PGP key pair for the
 * user makler is written into it. Each test builds a new handler through handler() and sends one
 * request message. One test reads the answer with XPath; the other expects an
 * Inex_status_nok_exception carrying the service's messages.
 */
package inex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.app.impl.Application;
import fad.app.impl.ApplicationConfiguration;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.pgp.PGPHandler;
import fad.swingXt.Memento;

import ima.stub.inex_service.Inex_service;

import inex.messaging.token.Inex_token_manager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.XML_node;
import ixrerix.XmlDocument;

/**
 * The INEX client gets a token for a request signed with the user's keys from the INEX stand-in on
 * loopback and asks for a deep link: the customer gets the supplier's number; a customer without a
 * name is refused with the service's message.
 */
public class Inex_deep_link_test {

	/**
	 * A class rule, so the folder holding the home, the service data and the keys lives for all
	 * tests of the class.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static so that stop() can shut it down and handler() can read the port it was bound to.
	 */
	private static Inex_service inex;

	/** The configuration of one access: the user, the address, the token it gets. */
	static class Access extends Inex_messaging_configuration {
		@Override
		public Inex_message_handler create_token_message_handler() {
			// The handler made for token messages is tied to this same access configuration.
			Inex_message_handler handler = new Inex_message_handler();
			handler.setConfiguration(this);
			return handler;
		}

		@Override
		public Memento memento() {
			return null;
		}

		@Override
		public boolean is_user_valid() {
			// Reports the user valid unconditionally.
			return true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Redirected before the advisor exists, so the home-based folders used below point into
		// the temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File data = tmp.newFolder("inex");
		// The users file holds the single key makler, the user the accesses below are made for.
		Files.writeString(new File(data, "users.properties").toPath(), "makler=\n");
		inex = new Inex_service(data, new File(data, "no-token-server.properties"));
		// Port 0 lets the system pick a free port, which inex.port() reads back when the
		// destination URL is built.
		inex.start(0);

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
		// Versioned from empty properties.
		advisor.setVersion(new Application_version(new Properties()));
		// Installed before getUserData() is called below, which asks this advisor for the local
		// app data folder.
		Application.getInstance().setAdvisor(advisor);
		// the user's key pair, where the message handlers keep it
		File app_data = advisor.getUserData().getLocalAppData();
		app_data.mkdirs();
		// keys[0] goes to the _pkey file and keys[1] to the _prvkey file; both names start with
		// the user name that handler() sets.
		String[] keys = new PGPHandler().generateKeys("makler", "makler@example.org");
		Files.writeString(new File(app_data, "makler_pkey.asc").toPath(), keys[0]);
		Files.writeString(new File(app_data, "makler_prvkey.asc").toPath(), keys[1]);
	}

	@AfterClass
	public static void stop() {
		inex.stop();
	}

	/**
	 * Builds a new access and handler for each call, aimed at the depot path of the service on the
	 * port it was started on.
	 */
	private static Inex_message_handler handler() {
		Access access = new Access();
		access.setUser("makler");
		access.setTokenType("http://inex.example/token/depot");
		access.setDestinationURL("http://127.0.0.1:" + inex.port() + "/inex/depot");
		return new Inex_message_handler(new Inex_token_manager(access));
	}

	@Test
	public void a_deep_link_gives_the_customer_its_number() throws Exception {
		Inex_message_handler handler = handler();
		String request = "<Request><Supplier>/db/ima/Supplier/MSC.xml</Supplier><Person id=\"/db/ima/Person/1.xml\"><Vorname>Erika</Vorname>"
				+ "<Name>Mustermann</Name></Person><Customer relation=\"Kunde\" id=\"/db/ima/Person/1.xml\"></Customer></Request>";
		// The header and request are wrapped into a getDeepLink message; inex_message sends it and
		// returns the parsed answer.
		XmlDocument answer = handler.inex_message(handler.inex_request_message("getDeepLink", handler.header_string(), request));

		// Matching on name() finds the prefixed element without binding the inex namespace in the
		// XPath expression.
		List<XML_node> customers = answer.xpath("//*[name()='inex:DeepLink']/Customer");
		assertEquals(1, customers.size());
		assertEquals("MSC-1001", customers.get(0).text());
		// The person's Vorname and Name must appear joined by a space in the serialized html part.
		assertTrue(answer.xpath("//*[name()='inex:DeepLink']/html").get(0).serialize().contains("Erika Mustermann"));
	}

	@Test
	public void a_customer_without_name_is_refused() throws Exception {
		Inex_message_handler handler = handler();
		// The person has a Vorname but no Name element.
		String request = "<Request><Person id=\"/db/ima/Person/2.xml\"><Vorname>Hans</Vorname></Person><Customer id=\"/db/ima/Person/2.xml\"></Customer></Request>";
		try {
			handler.inex_message(handler.inex_request_message("setCustomer", handler.header_string(), request));
			fail("a customer without name was taken");
		} catch (Inex_status_nok_exception e) {
			// The service's messages double as the assertion message, so a failure shows what the
			// service said.
			assertTrue(e.meldungen(), e.meldungen().contains("Name fehlt"));
		}
	}
}
