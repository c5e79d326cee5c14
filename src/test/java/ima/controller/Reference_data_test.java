package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.Application_launcher;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.task.Task_base;

import ima.fixtures.Same_thread_executor_service;
import ima.fixtures.model.addresses.Address_model;
import ima.fixtures.model.geoscoring.Geoscoring;
import ima.fixtures.model.geoscoring.IMA_geoscoring_model;
import ima.fixtures.model.profession.Professions_model;
import ima.stub.message_server.Message_server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.task.ImaJobsTask;
import net.evvemex.ima.task.ImaLexikonTask;
import net.evvemex.ima.task.Ima_addresses_task;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reference data as the program fetches them at its start (IMA_app_advisor.start_background_tasks:
 * the list tasks, the addresses, the geoscoring) from the message server stand-in, which publishes the
 * plain data given in its folder plain/ as the protocol wants them (stamped, encrypted with the
 * shared key ima.resource.key, geoscoring encoded), and the look-up models of the local web engine
 * reading what was fetched.
 */
public class Reference_data_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Message_server message_server;
	private static File data;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		// the key both sides share (start.sh gives the program and the stand-in the same one)
		System.setProperty("ima.resource.key", "a key of this test");
		store = Ima_test_application.start(tmp.newFolder("ima"));
		data = tmp.newFolder("message-server");
		File plain = new File(data, "plain");
		new File(plain, "addresses").mkdirs();
		new File(plain, "geoscoring/Zuers/201707").mkdirs();
		write(new File(plain, "jobs.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Result>\n"
			+ "<Beruf Typ=\"handwerk\">Tischler</Beruf><Beruf Typ=\"handwerk\">Dachdecker</Beruf><Beruf Typ=\"buero\">Bürokauffrau</Beruf>\n</Result>\n");
		write(new File(plain, "lexikon.xml"), "<Result><Eintrag Begriff=\"Selbstbeteiligung\">Der selbst getragene Teil.</Eintrag></Result>");
		write(new File(plain, "addresses/50.xml"), "<Result><P n=\"50667\"><O n=\"Köln\"><S n=\"Hohe Straße\"/></O></P>"
			+ "<P n=\"50999\"><O n=\"Köln-Sürth\"><S n=\"Sürther Hauptstraße\"/></O></P></Result>");
		write(new File(plain, "geoscoring/Zuers/201707/gs50.xml"), "<Result><P n=\"50667\"><O n=\"Köln\"><S n=\"Rheinufer\"/></O></P></Result>");
		message_server = new Message_server(data);
		message_server.start(0);
		// the program's start configuration with the message server setting of the README
		Properties properties = new Properties();
		properties.setProperty("appxt.messageServer.destinationURL", "http://127.0.0.1:" + message_server.port() + Message_server.PATH);
		new Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, properties, false);
		// as the program's start has them: its local app data mounted, its messages IMAMessage, the
		// client that IMA_app_advisor.registerMessageHandler names to the server look-up
		Ima_test_application.mount_local_app_data();
		fad.messaging.MessagingFactory.setImplementation(net.evvemex.ima.util.IMAMessage.class);
		net.evvemex.ima.util.Server.client = "IMA-evvemex";
		net.evvemex.ima.util.Server.clientVersion = Application.app_advisor().getVersion().version_string();
	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( message_server != null )
			message_server.stop();
		if ( store != null )
			store.close();
	}

	private static void write(File file, String text) throws Exception
	{
		Files.writeString(file.toPath(), text);
	}

	/// a task run as the program's start runs it, here on this thread
	private static Throwable run(Task_base task)
	{
		task.executor(new Same_thread_executor_service()).execute();
		return task.getException();
	}

	private static File local(String name)
	{
		return new File(Application.app_advisor().getUserData().getLocalAppData(), name);
	}

	/// the values of a look-up model, loaded as the web engine's routes load it
	private static List<String> values(Data_model model)
	{
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		List<String> values = new ArrayList<>();
		for ( int i = 0; i < model.getRecordCount(); i++ )
			for ( Meta_data meta : model.getMetaDataList() )
				values.add(String.valueOf(model.getRecord(i).getValue(meta)));
		return values;
	}

	@Test
	public void the_job_list_is_fetched_and_read_as_the_professions() throws Exception
	{
		assertNull(run(new ImaJobsTask()));
		assertTrue(Files.readString(local("jobs.xml").toPath()).contains("<Beruf Typ=\"buero\">Bürokauffrau</Beruf>"));
		assertEquals(List.of("Dachdecker", "Tischler"), values(new Professions_model("handwerk", false)).stream().sorted().toList());
		assertNull(run(new ImaLexikonTask()));
		assertTrue(Files.readString(local("lexikon.xml").toPath()).matches("(?s)<Result time=\"\\d+\" hash=\"[0-9a-f]{32}\"><Eintrag.*"));
	}

	@Test
	public void a_list_with_a_wrong_hash_is_refused() throws Exception
	{
		// a newer lexikon put into the stand-in's files as it is, its hash not the one of its text
		File folder = new File(data, "files/lexikon");
		folder.mkdirs();
		write(new File(folder, "4000000000.xml"), "<Result time=\"4000000000\" hash=\"00000000000000000000000000000000\"><Eintrag/></Result>");
		Throwable refused = run(new ImaLexikonTask());
		assertTrue(String.valueOf(refused), refused != null && refused.getMessage().contains("Integritätsprüfung fehlgeschlagen"));
		assertFalse(local("lexikon.xml").exists());
		new File(folder, "4000000000.xml").delete();
	}

	@Test
	public void the_addresses_are_fetched_encrypted_and_read_by_postcode() throws Exception
	{
		assertNull(run(new Ima_addresses_task()));
		File region = local("addresses/50.xml.enc");
		assertTrue(region.isFile());
		assertFalse(Files.readString(region.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Köln"));
		assertEquals(List.of("Köln-Sürth"), values(new Address_model("city", "50999", "")));
		assertEquals(List.of("Hohe Straße"), values(new Address_model("street", "50667", "Köln")));
	}

	@Test
	public void the_geoscoring_is_fetched_from_its_server_and_read() throws Exception
	{
		// the first use of the current model asks the message server for the geoscoring server
		Geoscoring.CurrentGeoscoringModel.download();
		assertTrue(local("geoscoring/Zuers/201707/gs50.xml.enc").isFile());
		assertEquals(List.of("Rheinufer"), values(new IMA_geoscoring_model("street", "50667", "Köln")));
	}
}
