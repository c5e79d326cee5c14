/*
 * Starts the partner API HTTP server on a free loopback port with one login, and sets its address
 * as a system property. It then sets up an advisor, a file resolver and an embedded store that
 * serves as the default managed context's store. Each test stores a new person through the helper
 * and exports it by id. The successful test checks the partner's file and the customer number
 * written back. The wrong-password test checks that the partner's file gains nothing. Both tests
 * share the partner's data folder and the store for the whole class.
 */
package net.evvemex.ima.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.ApplicationConfiguration;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.cache.impl.GlobalCacheCoordinator;

import ima.stub.partner_api.Partner_api_server;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_file_resolver;
import managed_data.XMLDB_persistent_store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A customer is exported to the partner's service (its stand-in on loopback, named by the
 * setting msc.partnerapi.address): the partner holds the customer and the mail address, and the
 * customer record gets the partner's customer number; a wrong password exports nothing.
 */
public class CustomerExportMSC_test {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Partner_api_server partner;
	private static File partner_data;

	@BeforeClass
	public static void open() throws Exception {
		partner_data = tmp.newFolder("partner");
		// A single login is listed. The second test uses the same user with a different password.
		Files.writeString(new File(partner_data, "users.properties").toPath(), "makler=geheim\n");
		partner = new Partner_api_server(partner_data);
		partner.start(0);
		// The address is built from the port picked at start, so it can be set only after
		// partner.start.
		System.setProperty("msc.partnerapi.address", "http://127.0.0.1:" + partner.port() + "/services/PartnerAPI_V2_1");

		ApplicationServerAdvisor advisor = new ApplicationServerAdvisor() {
			@Override
			public String getVendor() {
				return "evvemex";
			}

			@Override
			public ApplicationConfiguration getConfiguration() {
				// The configuration carries the same vendor and application name as the file
				// resolver set below.
				return new ApplicationConfiguration("evvemex", "ima");
			}
		};
		advisor.setVersion(new Application_version(new Properties()));
		Application.getInstance().setAdvisor(advisor);
		Managed_file_resolver.setManagedResolver(new Managed_file_resolver("evvemex", "ima"));
		GlobalCacheCoordinator caches = new GlobalCacheCoordinator();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// One single-thread executor serves both the store and the context, as in the other store
		// tests.
		store = new XMLDB_persistent_store(tmp.newFolder("db"), caches.newCacheCoordinator(XMLDB_persistent_store.class.getName()), executor);
		Managed_context context = new Managed_context(caches.newCacheCoordinator(Managed_context.class.getName()), executor, store);
		context.ps = store;
		Managed_context.setDefaultContext(context);
	}

	@AfterClass
	public static void close() throws Exception {
		partner.stop();
		if (store != null)
			store.close();
	}

	/**
	 * Every call creates and stores a new person from the 1.2 person configuration, in the RICH
	 * state. The postal code, town and mail address are the same for every person. The person is
	 * marked changed before store, and the returned id is what the exports look up.
	 */
	private static Managed_document customer(String first_name, String name) throws Exception {
		Managed_document person = Managed_configuration.config_by_path("evvemex/ima/person/1.2/config.xml").create();
		person.turn_into(Managed_document.StateType.RICH);
		person.set("Vorname", first_name);
		person.set("Name", name);
		person.set("PLZ", "50667");
		person.set("Ort", "K\u00f6ln");
		person.set("E-Mail", "erika@example.org");
		person.setChanged(true);
		person.store(File_line.file_line("test"));
		return person;
	}

	@Test
	public void a_customer_is_exported() throws Exception {
		Managed_document person = customer("Erika", "Mustermann");
		Map<Object, Object> sources = new HashMap<>();
		// The export gets a map of sources, here a single key "1" mapped to the stored person's
		// id, and null as its last argument.
		sources.put("1", person.id());
		new CustomerExportMSC("makler", "geheim", sources, null).exportCustomerToMSC();

		// The partner keeps what it was sent in a file named after the user.
		String held = Files.readString(new File(partner_data, "makler.xml").toPath());
		assertTrue(held, held.contains("<firstName>Erika</firstName>") && held.contains("<name>Mustermann</name>"));
		assertTrue(held, held.contains("<value>erika@example.org</value>"));
		Managed_document stored = store.load(person.id(), null, Managed_document.StateType.RICH);
		// The customer number comes back into the stored person, under Kundennummern, in the
		// Company element whose id is the supplier document's path.
		assertEquals("K1", stored.xpath_val("/*/Kundennummern/Company[@id='/db/ima/Supplier/MSC.xml']"));
	}

	@Test
	public void a_wrong_password_exports_nothing() throws Exception {
		Managed_document person = customer("Hans", "Albers");
		Map<Object, Object> sources = new HashMap<>();
		sources.put("1", person.id());
		new CustomerExportMSC("makler", "falsch", sources, null).exportCustomerToMSC();

		File held = new File(partner_data, "makler.xml");
		// The folder is shared with the other test, so makler.xml may already exist. The assertion
		// fails only if the file exists and names this person.
		assertFalse(held.isFile() && Files.readString(held.toPath()).contains("Albers"));
	}
}
