package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.web_engine.jetty.Web_engine_jetty;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.IMA_web_engine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A comparison page served by the local web engine (IMA_web_engine on jetty, the stylesheets of
 * src/main/resources/evvemex/ima/share and evvemex/web).
 */
public class Web_jobs_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Web_engine_jetty engine;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		System.setProperty("fad.web_engine.jetty.host", "127.0.0.1");
		System.setProperty("fad.web_engine.jetty.port", "0");
		store = Ima_test_application.start(tmp.newFolder("ima"));

		engine = new Web_engine_jetty();
		new IMA_web_engine((IMA_app_advisor)Application.app_advisor(), engine);
		for ( int i = 0; i < 200 && !engine.address().isPresent(); i++ )
			Thread.sleep(50);
	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( store != null )
			store.close();
	}

	private static String get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)engine.address().get().resolve(path).toURL().openConnection();
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void a_comparison_page_served_by_the_local_web_engine() throws Exception
	{
		Managed_document customer = Managed_configuration.config_by_path("evvemex/ima/person/1.2/config.xml").create();
		customer.turn_into(Managed_document.StateType.RICH);
		customer.set("Vorname", "Vera");
		customer.set("Name", "Gleich");
		customer.transform(true);
		customer.assign();
		customer.setChanged(true);
		assertTrue(customer.store(File_line.file_line("customer")));

		String page = get("/comparison/?context=" + URLEncoder.encode(customer.id().absolute_id(), StandardCharsets.UTF_8)
			+ "&class=" + URLEncoder.encode("/db/ima/Class/KFZ.xml", StandardCharsets.UTF_8));
		assertTrue(page, page.contains("<h1>Vergleich</h1>"));
		assertTrue(page, page.contains("Für Vera Gleich"));
		assertTrue(page, page.contains("href=\"/comparison/KFZ/class?context="));

		// the link leads to the class's landing page
		String landing = get("/comparison/KFZ/class");
		assertTrue(landing, landing.contains("Vergleich starten"));
	}
}
