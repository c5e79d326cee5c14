package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application_launcher;

import ima.stub.message_server.Message_server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import managed_data.Managed_configuration;
import managed_data.Managed_fetch_request;
import managed_data.XMLDB_persistent_store;

import net.evvemex.xml.om.types.News;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ima.rss.IMARSSAction;

/**
 * The news of the RSS server (the message server stand-in) fetched by cmd_rss (subaction getNews),
 * stored by gen_news.xsl and shown (src/main/resources/evvemex/ima/news), with the program's start
 * configuration (application.xml) read by its launcher.
 */
public class News_job_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Message_server message_server;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		store = Ima_test_application.start(tmp.newFolder("ima"));
		Managed_configuration.file_resolver().addEntityToPathMapping("News", "evvemex/ima/news/1.1/config.xml");

		// the RSS server: the message server stand-in answering getNews from its folder
		File data = tmp.newFolder("message-server");
		new File(data, "rss").mkdirs();
		Files.writeString(new File(data, "rss/getNews.xml").toPath(), "<rss>"
			+ "<Item><Source>maklerpost</Source><Guid>n-1</Guid><Title>Neue Tarife 2027</Title>"
			+ "<Link>http://127.0.0.1/n-1</Link><Description>Die Tarife für 2027 sind da.</Description>"
			+ "<Created>2026-12-01 08:00:00</Created><Ende/></Item>"
			+ "<Item><Source>maklerpost</Source><Guid>n-2</Guid><Title>Wartung</Title><Link/>"
			+ "<Description>Am Sonntag keine Verbindung.</Description><Created>2026-12-02 09:00:00</Created><Ende/></Item>"
			+ "</rss>");
		message_server = new Message_server(data);
		message_server.start(0);

		// the program's start configuration (application.xml) as the launcher reads it, pointed at
		// the stand-in as the README says (appxt.messageServer.destinationURL)
		Properties properties = new Properties();
		properties.setProperty("appxt.messageServer.destinationURL", "http://127.0.0.1:" + message_server.port() + "/ima/message");
		new Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, properties, false);

	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( message_server != null )
			message_server.stop();
		if ( store != null )
			store.close();
	}

	@Test
	public void news_shown_from_the_rss_server() throws Throwable
	{
		IMARSSAction action = new IMARSSAction();
		action.putParameter("subaction", "getNews");
		assertTrue(action.execute());

		Managed_fetch_request.ManagedDocumentFetchRequest<News> request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("News");
		List<News> news = managed_data.Managed_context.getDefaultContext().execute(request);
		assertEquals(2, news.size());
		News first = null;
		for ( News n : news )
			if ( "Neue Tarife 2027".equals(n.get("Title")) )
				first = n;
		assertEquals("maklerpost", first.get("Source"));
		assertTrue(!first.is_read());
		// its view, of the whole record as opening it loads it
		first.turn_into(managed_data.Managed_document.StateType.RICH);
		ixrerix.XML_element view = first.transform(first.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement();
		assertEquals("Neue Tarife 2027", view.xpath_text("//Label[@id = 'news-title']/@text"));
		assertEquals("http://127.0.0.1/n-1", view.xpath_text("//Link[@id = 'news-link']/@url"));
	}
}
