package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.Meta_data;
import fad.xml.dom.XSL_transformer;

import ima.app.PageAndViewConfigurer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_data_model;
import managed_data.Managed_document;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store_event_listener;

import net.evvemex.ima.gui.page.ImaPageDescriptor;
import net.evvemex.xml.om.types.ImaConfig;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * The pages of the main window: the sitemap of the application configuration registered as pages
 * (PageAndViewConfigurer), a page's list as its mainWindow template renders it, the search of the
 * lists, and the tab bar (tab-bar-web.xsl) with the active view's commands; against the embedded
 * database of Ima_test_application.
 */
public class Pages_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void open() throws Exception
	{
		Ima_test_application.start(tmp.newFolder("ima"));
	}

	private static Managed_document create(String config, String... names_and_values) throws Exception
	{
		Managed_document document = Managed_configuration.config_by_path(config).create();
		document.assign();
		document.turn_into(Managed_document.StateType.RICH);
		for ( int i = 0; i < names_and_values.length; i += 2 )
			document.set(names_and_values[i], names_and_values[i + 1]);
		document.setChanged(true);
		assertTrue(document.store(File_line.file_line("Pages_test")));
		return document;
	}

	@Test
	public void the_sitemap_gives_a_page_a_level_each_listing_its_records_with_new() throws Exception
	{
		ImaConfig configuration = ImaConfig.getImaConfiguration();
		PageAndViewConfigurer.createPageAndViewDescriptors(configuration);
		for ( String id : List.of("customerPage", "contractPage", "damagePage", "notePage", "followupPage", "inboxPage", "conflictPage",
			"deeplink_overview_page", "testcases_page", "testresults_page") )
			assertTrue(id, Application.getInstance().getBean(id) instanceof ImaPageDescriptor);

		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("sitemapLevelId", "customerPage");
		Managed_ui_document page = configuration.create_ui_document(null, "mainWindow", parameters);
		page.transform(true, parameters);
		XML_element view = page.xml_root_element();
		assertEquals("Kunden", view.attr_val("title"));
		// a list stores nothing when its tab closes
		assertEquals("none", view.attr_val("onclose"));
		assertEquals("Person,Company", view.xpath_text("//Table/FetchRequestDataProvider/@entity"));
		// each column reads its field by path (the search field matches the paths)
		assertTrue(view.xpath("//Table/ColumnMetaData[not(@path = @fieldName)]").isEmpty());
		assertEquals(List.of("evvemex/ima/person/1.2/config.xml", "evvemex/ima/company/1.1/config.xml"),
			view.xpath("//ActionList/Action[@command = 'cmd_new']/@config").stream().map(n -> n.text()).toList());
	}

	/// the pages of one configuration of an entity (a predicate on config) list only its records; the inbox its
	/// incoming mails (Mail_incoming and Inex_mail_incoming), no outgoing one
	@Test
	public void the_outbox_inbox_transfer_and_depot_pages_list_their_configurations_records() throws Exception
	{
		for ( String config : List.of("mail/outgoing", "mail/transfer", "mail/incoming", "mail/incoming/inex", "transfer/depot", "contract/depot", "contract") )
			create("evvemex/ima/" + config + "/1.1/config.xml");
		ImaConfig configuration = ImaConfig.getImaConfiguration();
		Managed_data_model outbox = null;
		for ( Map.Entry<String, Integer> page_count : Map.of("outboxPage", 1, "inboxPage", 2, "transferPage", 1, "depotPage", 2).entrySet() )
		{
			Map<Object, Object> parameters = new HashMap<>(Map.of("sitemapLevelId", page_count.getKey()));
			Managed_ui_document page = configuration.create_ui_document(null, "mainWindow", parameters);
			page.transform(true, parameters);
			Managed_data_model model = (Managed_data_model)page.markup_processor().getObject(page.xml_root_element().xpath_elem("//FetchRequestDataProvider"));
			// as the page's table starts it
			model.current_loader().start_loading(model);
			assertEquals(page_count.getKey(), page_count.getValue().intValue(), loaded(model));
			outbox = page_count.getKey().equals("outboxPage") ? model : outbox;
		}
		// a page follows the stores of its configuration's records
		create("evvemex/ima/mail/outgoing/1.1/config.xml");
		assertEquals(2, loaded(outbox));
	}

	/// the page Serienmails names the template of a bulk mail made with "Neue Serienmail" (cmd_new), chosen in its view
	@Test
	public void the_bulk_mails_page_names_their_templates() throws Exception
	{
		Managed_document template = create("evvemex/ima/template/mail/1.1/config.xml", "Name", "Geburtstag");
		Managed_document bulk = Ima_test_application.create(new HashMap<>(Map.of("config", "evvemex/ima/mail/bulk/1.1/config.xml")));
		// the template chosen in the view's field Vorlage, as Relation_field takes it (doInsert, push)
		bulk.relation_info("Vorlage").storeDocument(template, bulk, null, File_line.file_line("doInsert"));
		bulk.setChanged(true);
		assertTrue(bulk.store(File_line.file_line("Pages_test")));
		assertEquals(template.id().absolute_id(), bulk.xpath_text("/Bulk/Template"));

		Map<Object, Object> parameters = new HashMap<>(Map.of("sitemapLevelId", "bulkmailPage"));
		Managed_ui_document page = ImaConfig.getImaConfiguration().create_ui_document(null, "mainWindow", parameters);
		page.transform(true, parameters);
		XML_element view = page.xml_root_element();
		Managed_data_model model = (Managed_data_model)page.markup_processor().getObject(view.xpath_elem("//FetchRequestDataProvider"));
		Meta_data column = (Meta_data)page.markup_processor().getObject(view.xpath_elem("//ColumnMetaData[@caption = 'Vorlage']"));
		model.current_loader().start_loading(model);
		assertEquals(1, loaded(model));
		assertEquals("Geburtstag", model.getRecord(0).getValue(column));
	}

	/// the records of the customers' list that the search text matches, as the list's table loads them
	private static int found(String text) throws Exception
	{
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest("Person", "Company");
		Managed_data_model model = new Managed_data_model(request, Persistent_store_event_listener.EMPTY_EVENT_BUS,
			Managed_document_event_handler.EMPTY_EVENT_BUS);
		model.addField(Managed_configuration.config_by_path("evvemex/ima/person/1.2/config.xml").getMetaData("Name"));
		model.setFilterPattern(text);
		return loaded(model);
	}

	/// the records of a list's model once its loader has loaded them
	private static int loaded(Managed_data_model model) throws Exception
	{
		Data_model_loader loader = model.current_loader();
		for ( int i = 0; i < 200 && !loader.isLoaded(); i++ )
			Thread.sleep(50);
		assertTrue(loader.isLoaded());
		// the loaded records reach the model on the event thread
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		return model.getRecordCount();
	}

	@Test
	public void the_search_finds_a_person_by_name_and_nothing_for_another_name() throws Exception
	{
		create("evvemex/ima/person/1.2/config.xml", "Vorname", "Greta", "Name", "Suchbar");
		create("evvemex/ima/company/1.1/config.xml", "Name", "Andere GmbH");
		assertEquals(1, found("suchbar"));
		assertEquals(0, found("Niemand"));
	}

	@Test
	public void the_tab_bar_shows_the_tabs_and_the_active_views_commands_with_their_parameters() throws Exception
	{
		XML_element context = Xml.load("<VBox><ActionList><Action command=\"cmd_new\" name=\"Neue Person\" config=\"a/b.xml\"/></ActionList>"
			+ "<Table><Action command=\"cmd_open\" name=\"row\"/></Table></VBox>", Xml.DocumentType.TINY_TREE).getRootElement();
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("view_ids", List.of("1", "2"));
		parameters.put("view_names", List.of("Suche", "Kunden"));
		parameters.put("customer_names", List.of("", ""));
		parameters.put("view_is_sticky", List.of(false, false));
		parameters.put("view_id", "2");
		parameters.put("ui_context", context);
		// a view with a history (Managed_window asks its ui document for one)
		parameters.put("history", true);
		// the browser's tab bar, and the Swing one (ima.ui.tabs.web=false) showing it in a text pane
		for ( String stylesheet : List.of("tab-bar-web.xsl", "tab-bar.xsl") )
		{
			String text = tab_bar(stylesheet, parameters);
			assertEquals(stylesheet.equals("tab-bar.xsl"), text.contains("<TextPane"));
			assertTrue(text, text.contains("action:cmd_show_view?view_id=1"));
			assertTrue(text, text.contains("action:cmd_close_view?view_id=2"));
			assertTrue(text, text.contains("action:cmd_new?config=a%2Fb.xml"));
			assertTrue(text, text.contains("action:cmd_popup?id=edit-action"));
			assertTrue(text, text.contains("action:cmd_popup?id=history_action_list"));
			assertTrue(text, text.contains("action:cmd_filter"));
			// a table's row commands stay with the table
			assertFalse(text, text.contains("cmd_open"));
		}
		// a page's list (Vermittler) has none: no Verlauf
		Managed_ui_document list = ImaConfig.getImaConfiguration().create_ui_document(null, "mainWindow", new HashMap<>(Map.of("sitemapLevelId", "brokerPage")));
		parameters.put("history", list.history_action_list() != null);
		assertFalse(tab_bar("tab-bar-web.xsl", parameters).contains("history_action_list"));
	}

	private static String tab_bar(String stylesheet, Map<Object, Object> parameters) throws Exception
	{
		XSL_transformer transformer = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/views/" + stylesheet));
		for ( Map.Entry<Object, Object> entry : parameters.entrySet() )
			transformer.setParameter(entry.getKey().toString(), entry.getValue());
		StringWriter html = new StringWriter();
		transformer.transform(Xml.load("<x/>", Xml.DocumentType.TINY_TREE), new StreamResult(html));
		return html.toString();
	}

	@Test
	public void an_element_without_children_ends_its_iteration_in_null_as_the_columns_read_it() throws Exception
	{
		XML_element column = Xml.load("<ColumnMetaData fieldName=\"Name\"/>", Xml.DocumentType.JAXP_TREE).getRootElement();
		assertNull(column.element_iterator().next());
		assertNotNull(Xml.load("<a><b/></a>", Xml.DocumentType.TINY_TREE).getRootElement().element_iterator().next());
	}
}
