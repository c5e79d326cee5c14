/*
 * Fetches news items over HTTP from a local message server, stores them as News records, and then
 * exercises their view, their popup actions and the mark-all-as-read task. open() writes an RSS
 * answer with two items into the server's folder, then starts the server and the application
 * launcher pointed at it. In the test, the fetch has to run before the records can be queried.
 * Each flag action is then checked on a record freshly loaded from the store.
 */
package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application_launcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_task;

import ima.stub.message_server.Message_server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import managed_data.Managed_configuration;
import managed_data.Managed_fetch_request;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.gui.action.Flag_all_news_as_read_action;
import net.evvemex.ima.gui.node.News_ui_node;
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
		// user.home points into the temporary folder so that anything the application keeps under
		// the home directory stays within this run's files.
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		store = Ima_test_application.start(tmp.newFolder("ima"));
		Managed_configuration.file_resolver().addEntityToPathMapping("News", "evvemex/ima/news/1.1/config.xml");

		// the RSS server: the message server stand-in answering getNews from its folder
		File data = tmp.newFolder("message-server");
		new File(data, "rss").mkdirs();
		// Two items are written, one with a link, which the view checks use, and one with an empty
		// Link; the test later expects exactly these two News records.
		Files.writeString(new File(data, "rss/getNews.xml").toPath(), "<rss>"
			+ "<Item><Source>maklerpost</Source><Guid>n-1</Guid><Title>Neue Tarife 2027</Title>"
			+ "<Link>http://127.0.0.1/n-1</Link><Description>Die Tarife für 2027 sind da.</Description>"
			+ "<Created>2026-12-01 08:00:00</Created><Ende/></Item>"
			+ "<Item><Source>maklerpost</Source><Guid>n-2</Guid><Title>Wartung</Title><Link/>"
			+ "<Description>Am Sonntag keine Verbindung.</Description><Created>2026-12-02 09:00:00</Created><Ende/></Item>"
			+ "</rss>");
		message_server = new Message_server(data);
		// Port 0 lets the server take a free port, which port() reports for the destination URL.
		message_server.start(0);

		// the program's start configuration (application.xml) as the launcher reads it, pointed at
		// the stand-in as the README says (appxt.messageServer.destinationURL)
		Properties properties = new Properties();
		properties.setProperty("appxt.messageServer.destinationURL", "http://127.0.0.1:" + message_server.port() + "/ima/message");
		// Only the destination URL is passed to the launcher here; no public server key is set.
		new Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, properties, false);

	}

	@AfterClass
	public static void close() throws Exception
	{
		// Each field is checked for null because open() may have failed before setting it.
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
		// execute() sends the getNews request to the server and stores the answer's items; the
		// assertion needs it to report success.
		assertTrue(action.execute());

		Managed_fetch_request.ManagedDocumentFetchRequest<News> request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("News");
		// The fetch has no predicate, so it returns every stored News record, and the count of two
		// shows that both RSS items were stored.
		List<News> news = managed_data.Managed_context.getDefaultContext().execute(request);
		assertEquals(2, news.size());
		// The test does not rely on the order of the fetched records, so the item is picked out by
		// its title.
		News first = null;
		for ( News n : news )
			if ( "Neue Tarife 2027".equals(n.get("Title")) )
				first = n;
		assertEquals("maklerpost", first.get("Source"));
		assertTrue(!first.is_read());
		// its view, of the whole record as opening it loads it
		first.turn_into(managed_data.Managed_document.StateType.RICH);
		// The dialog template runs with an empty parameter map; the label and link ids checked
		// below come from its output.
		ixrerix.XML_element view = first.transform(first.configuration().getTemplate("dialog"), new java.util.HashMap<>()).getRootElement();
		assertEquals("Neue Tarife 2027", view.xpath_text("//Label[@id = 'news-title']/@text"));
		assertEquals("http://127.0.0.1/n-1", view.xpath_text("//Link[@id = 'news-link']/@url"));

		// its popup (News_ui_node): read, archived, and all read from the menu (Extras)
		News_ui_node node = new News_ui_node(first);
		assertTrue(Arrays.stream(node.getActions()).map(Swing_action::getActionCommand).toList().contains("cmd_flag_archive"));
		// Each command runs through UI_node_task on a one-node list with no extra parameters, as
		// for a selection of a single news item.
		assertTrue(UI_node_task.start("cmd_flag_read", new HashMap<>(), List.<UI_node>of(node), null));
		assertTrue(UI_node_task.start("cmd_flag_archive", new HashMap<>(), List.<UI_node>of(node), null));
		// The record is reloaded from the store, so the read and archived flags must have been
		// stored, not only set on the object in memory.
		News stored = (News)store.load(first.id(), null, managed_data.Managed_document.StateType.RICH);
		assertTrue(stored.is_read());
		assertTrue(stored.is_archived());
		// Once the record is archived, the popup's third action becomes cmd_flag_unarchive.
		assertEquals("cmd_flag_unarchive", new News_ui_node(stored).getActions()[2].getActionCommand());
		Flag_all_news_as_read_action.Local_task all_read = new Flag_all_news_as_read_action().new Local_task(new HashMap<>());
		// With asynchronous execution off, execute() finishes on this thread before the loop below
		// fetches the records again.
		all_read.setAsynchronousEnabled(false);
		all_read.execute();
		for ( News n : managed_data.Managed_context.getDefaultContext().execute(request) )
			assertTrue(n.is_read());
		// getException has to stay null, so the task ended without an error.
		assertFalse(all_read.getException() != null);
	}
}
