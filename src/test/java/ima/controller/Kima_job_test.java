package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application_launcher;

import ima.stub.kima_server.Kima_server;
import ima.stub.token_server.Token_server;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import kima.KIMA_Action;
import kima.KIMA_Delete_Action;
import kima.KIMA_New_Action;
import kima.KIMA_Send_Action;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.action.Managed_abstract_action;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.XMLResource;

/**
 * The KIMA jobs of a customer (the kima package's actions on a person's view): a device registered
 * (cmd_kima_new), the customer's data sent to it (cmd_kima_send), the device deleted (cmd_kima_delete),
 * with the tokens of the token server stand-in, answered by the KIMA stand-in at the setting kima.url.
 */
public class Kima_job_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/// the person's configuration, with the summary the KIMA messages carry
	static final String PERSON = "evvemex/ima/person/1.2/config.xml";

	private static XMLDB_persistent_store store;
	private static Token_server token_server;
	private static Kima_server kima_server;
	private static File kima_data;

	/// the login as the KIMA actions' login dialog leaves it
	private static final class Login extends KIMA_Action
	{
		Login()
		{
			super("login");
		}

		static void as(String user, String pass)
		{
			login = Optional.of(user);
			password = Optional.of(pass);
		}
	}

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		store = Ima_test_application.start(tmp.newFolder("ima"));
		File token_data = tmp.newFolder("token-server");
		Files.writeString(new File(token_data, "users.properties").toPath(), "makler=geheim\n");
		token_server = new Token_server(token_data, 3_600_000L);
		token_server.start(0);
		kima_data = tmp.newFolder("kima-server");
		kima_server = new Kima_server(kima_data, token_server.tokens_file());
		kima_server.start(0);
		System.setProperty("kima.url", "http://127.0.0.1:" + kima_server.port() + "/");
		Properties properties = new Properties();
		properties.setProperty("appxt.tokenServerMessageHandler.destinationURL", "http://127.0.0.1:" + token_server.port() + "/token");
		new Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, properties, false);
		Ima_test_application.mount_local_app_data();
		// the broker's sync login (KIMAMessagingConfiguration's user), the shared configuration of
		// the customize view without images
		IMA_sync_preferences sync = IMA_sync_preferences.ima_sync_preferences();
		sync.set_value("/*/Invedaweb/User", "makler", true);
		assertTrue(sync.store(File_line.file_line("sync user")));
		Collection config = store.emplace_collection_by_path("/db/ima/Config");
		XMLResource customize = (XMLResource)config.createResource("customize.xml", XMLResource.RESOURCE_TYPE);
		customize.setContent("<Config/>");
		store.store_xml_resource(config, customize);
		Login.as("makler", "geheim");
	}

	@AfterClass
	public static void close() throws Exception
	{
		kima_server.stop();
		token_server.stop();
		if ( store != null )
			store.close();
	}

	private static Managed_document customer(String name) throws Exception
	{
		Managed_document person = Managed_document.create(Managed_configuration.config_by_path(PERSON).toString());
		person.turn_into(Managed_document.StateType.RICH);
		person.set_value("/Person/Name", name, true);
		person.set_value("/Person/Ort", "Köln", true);
		person.add_reference("Betreuer", "/db/ima/Broker/makler.xml");
		person.setChanged(true);
		assertTrue(person.store(File_line.file_line("kima customer")));
		return person;
	}

	/// the action run from the customer's view
	private static boolean run(KIMA_Action action, Managed_document person, String... parameters) throws Throwable
	{
		Map<Object, Object> map = new HashMap<>();
		map.put(Managed_abstract_action.PARENT_UI_DOCUMENT, new Managed_ui_document("dialog", null, person));
		for ( int i = 0; i < parameters.length; i += 2 )
			map.put(parameters[i], parameters[i + 1]);
		return action.execute(map);
	}

	@Test
	public void a_device_is_registered_sent_the_customer_and_deleted() throws Throwable
	{
		Managed_document person = customer("Kimakunde");
		// the customer's view offers them with the broker's KIMA licence only: here none
		assertEquals(0, person.transform(person.configuration().getTemplate("dialog"), new HashMap<>()).getRootElement()
			.xpath("//Button[starts-with(@command, 'cmd_kima')]").size());
		assertTrue(run(new KIMA_New_Action(person), person));
		String device = person.xpath_val("/*/KIMA/Device/ID");
		assertFalse(device.isEmpty());
		assertEquals(person.xpath_val("/*/KIMA/Device/Token"), Stand_in_properties.of(new File(kima_data, "devices/" + device + ".properties")).getProperty("token"));
		assertTrue(Files.readString(new File(kima_data, "devices/" + device + ".xml").toPath()).contains("Kimakunde"));

		// the customer activates the device; the next send learns its name
		File held = new File(kima_data, "devices/" + device + ".properties");
		Files.writeString(held.toPath(), Files.readString(held.toPath()).replace("name=", "name=Telefon von Kimakunde"));
		person.set_value("/Person/Ort", "Bonn", true);
		assertTrue(run(new KIMA_Send_Action(person), person));
		assertEquals("Telefon von Kimakunde", person.xpath_val("/*/KIMA/Device/Name"));
		String sent = Files.readString(new File(kima_data, "devices/" + device + ".xml").toPath());
		assertTrue(sent.contains("Bonn"));
		// the person's summary: its contact data, not the devices' tokens and keys
		assertFalse(sent, sent.contains("<KIMA"));

		// with the broker's KIMA licence the customer's view lists the device by its name, with its delete
		ixrerix.XML_node listed = person.transform(person.configuration().getTemplate("dialog"),
			new HashMap<>(Map.of("has_kima_permission", true))).getRootElement().xpath_elem("//TextPane[@id = 'kima-devices']");
		assertTrue(listed.serialize(), listed.xpath_text("//p").contains("Telefon von Kimakunde"));
		String delete = listed.xpath_text("//a/@href");
		assertEquals("action:cmd_kima_delete?device=" + device, delete);
		assertTrue(run(new KIMA_Delete_Action(person), person, "device", delete.substring(delete.indexOf('=') + 1)));
		assertEquals("", person.xpath_val("/*/KIMA/Device/ID"));
		assertFalse(held.exists());
	}

	/// the properties a stand-in keeps
	private static final class Stand_in_properties
	{
		static Properties of(File file) throws Exception
		{
			Properties properties = new Properties();
			try ( java.io.InputStream in = new java.io.FileInputStream(file) )
			{
				properties.load(in);
			}
			return properties;
		}
	}
}
