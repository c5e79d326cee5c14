package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.Application_launcher;
import fad.messaging.IMA_msg_handler;
import fad.swingXt.binding.data.Meta_data;

import ima.fixtures.IMA_fixtures;
import ima.fixtures.IMA_fixtures_activation_task;
import ima.fixtures.IMA_fixtures_mgr;
import ima.fixtures.IMA_fixtures_task;
import ima.fixtures.Same_thread_executor_service;
import ima.fixtures.model.previous_insurer.IMA_insurer_model;
import ima.stub.message_server.Message_server;
import ima.stub.product_server.Product_server;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.task.ImaPdfDownloadTask;
import net.evvemex.xml.om.types.ImaConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import managed_data.Managed_context;
import managed_data.Managed_data_model;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * The job "fixtures loaded": the supplier data (classes, products, releases, suppliers, papers and
 * the cache tables) fetched by the program's fixture activation (as Extras > "Anbieter- und
 * Tarifdaten laden" runs it, asking the files the stored licence's rights name, its papers' jar
 * downloads counted after) from the message server stand-in's AnbieterRequest, downloaded,
 * decrypted with the shared key and stored, and the suppliers' names read as the previous insurers.
 */
public class Fixtures_job_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] FILES = { "class", "product", "release", "fonds", "supplier", "paper", "cache_classBySupplier",
		"cache_productByClass", "cache_productBySupplier", "cache_paperByProduct", "cache_releaseByProduct", "cache_paperByRelease",
		"cache_supplierByClass" };

	private static XMLDB_persistent_store store;
	private static Message_server message_server;
	private static File plain;
	private static Application_launcher launcher;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		System.setProperty("ima.resource.key", "a key of this test");
		store = Ima_test_application.start(tmp.newFolder("ima"));
		File data = tmp.newFolder("message-server");
		plain = new File(data, "plain");
		plain.mkdirs();
		String supplier = "/db/ima/Supplier/MUSTER.xml", product = "/db/ima/Product/MUSTER-KFZ.xml", release = "/db/ima/Release/MUSTER-KFZ-2026.xml";
		write("class", "<Class id=\"/db/ima/Class/Kfz.xml\"><Name>Kfz</Name></Class>");
		write("supplier", "<Supplier id=\"" + supplier + "\"><Name>Muster Versicherung AG</Name></Supplier>"
			+ "<Supplier id=\"/db/ima/Supplier/RHEIN.xml\"><Name>Rhein Kraftfahrt VVaG</Name></Supplier>");
		write("product", "<Product config=\"evvemex/ima/product/1.2/config.xml\" id=\"" + product + "\"><Name>Kfz Komfort</Name></Product>");
		write("release", "<Release config=\"evvemex/ima/release/1.1/config.xml\" id=\"" + release + "\"><Name>Kfz Komfort 2026</Name>"
			+ "<From>2026-01-01</From></Release>");
		write("paper", "<Paper id=\"/db/ima/Paper/MUSTER-AVB.xml\"><Name>AVB</Name></Paper>");
		write("anbieter", "<Paper id=\"/db/ima/Paper/MUSTER-AVB.xml\"><Name>AVB</Name></Paper>");
		write("cache_releaseByProduct", "<Product id=\"" + product + "\"><Release id=\"" + release + "\"/></Product>");
		for ( String name : FILES )
			if ( !new File(plain, name + ".xml").exists() )
				write(name, "");
		// the licence as the licence server's answer leaves it: rights, no key
		Collection licenses = store.emplace_collection_by_path("/db/ima/License");
		XMLResource license = (XMLResource)licenses.createResource("standard.xml", XMLResource.RESOURCE_TYPE);
		license.setContent("<License id=\"/db/ima/License/standard.xml\"><Name>Muster</Name><Vorname>Max</Vorname><PLZ>50667</PLZ>"
			+ "<Login>makler-1</Login><LicenseKey/><rights><right>versicherung</right><right>investment</right></rights></License>");
		store.store_xml_resource(licenses, license);
		message_server = new Message_server(data);
		message_server.start(0);
		Properties properties = new Properties();
		properties.setProperty("appxt.messageServer.destinationURL", "http://127.0.0.1:" + message_server.port() + Message_server.PATH);
		launcher = new Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, properties, false);
	}

	private static void write(String name, String records) throws Exception
	{
		Files.writeString(new File(plain, name + ".xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result>" + records + "</Result>");
	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( message_server != null )
			message_server.stop();
		if ( store != null )
			store.close();
	}

	private static IMA_fixtures fixtures;
	private static IMA_fixtures_activation_task task;

	/// the download as Extras > "Anbieter- und Tarifdaten laden" runs it, once for this class's tests
	private static synchronized void download() throws Exception
	{
		if ( task != null )
			return;
		fixtures = new IMA_fixtures_mgr((IMA_msg_handler)Application.getInstance().getBean("evvemexMessageHandler"),
			Managed_context.getDefaultContext(), Application.app_advisor().getUserData().getLocalAppData(),
			Application.app_advisor().getVersion().to_version(), IMA_fixtures.Branch.HEAD).current();
		task = new IMA_fixtures_activation_task(fixtures, false, false);
		task.jar_download_enabled = false;
		task.executor(new Same_thread_executor_service()).execute();
	}

	@Test
	public void the_fixtures_are_fetched_decrypted_and_stored() throws Exception
	{
		download();
		assertNull(task.getException());

		// the records, each kind in its collection as the splitter stores them, the cache tables whole
		Collection suppliers = store.emplace_collection_by_path("/db/ima/Supplier");
		String stored = (String)suppliers.getResource(suppliers.listResources()[0]).getContent();
		assertTrue(stored, stored.contains("Muster Versicherung AG"));
		Collection cache = store.emplace_collection_by_path("/db/ima/cache");
		assertTrue(((String)cache.getResource("releaseByProduct.xml").getContent()).contains("MUSTER-KFZ-2026.xml"));
		// a record by its id, as a product's view opens it rich with its release
		Product product = Managed_context.getDefaultContext().existing_document(Managed_document_id.get("/db/ima/Product/MUSTER-KFZ.xml"),
			Managed_document.StateType.RICH);
		assertEquals("2026-01-01", product.releases().get(0).get("From"));
		// the classes are held by a store of their own, before the default store
		assertTrue(Managed_context.getDefaultContext().getPersistentStores("Class").size() > 1);
		assertFalse(fixtures.hash().orElse("").isEmpty());
		assertFalse(fixtures.upcoming_fixtures_available());

		// the previous insurers of the look-ups (Insurer_controller): the suppliers' names
		IMA_insurer_model insurers = new IMA_insurer_model(true);
		insurers.setFilterPattern("Kraft");
		insurers.current_loader().setAsynchronLoadingEnabled(false);
		insurers.current_loader().start_loading(insurers);
		assertEquals(1, insurers.getRecordCount());
		assertEquals("Rhein Kraftfahrt VVaG", insurers.getRecord(0).getValue(insurers.getMetaDataList().get(0)));
	}

	/// the lists Produkte and Anbieter name the downloaded records, which are stored without a description
	@Test
	public void the_downloaded_products_and_suppliers_are_named_in_their_lists() throws Exception
	{
		download();
		// (a product's name may be the one its editor sent, a test before)
		for ( Map.Entry<String, Integer> level : Map.of("productPage", 1, "supplierPage", 2).entrySet() )
		{
			Map<Object, Object> parameters = new HashMap<>(Map.of("sitemapLevelId", level.getKey()));
			Managed_ui_document page = ImaConfig.getImaConfiguration().create_ui_document(null, "mainWindow", parameters);
			page.transform(true, parameters);
			XML_element view = page.xml_root_element();
			Managed_data_model model = (Managed_data_model)page.markup_processor().getObject(view.xpath_elem("//Table/*[1]"));
			Meta_data name = (Meta_data)page.markup_processor().getObject(view.xpath_elem("//ColumnMetaData[1]"));
			model.current_loader().setAsynchronLoadingEnabled(false);
			model.current_loader().start_loading(model);
			javax.swing.SwingUtilities.invokeAndWait(() -> {});
			List<Object> names = new ArrayList<>();
			for ( int i = 0; i < model.getRecordCount(); i++ )
				names.add(model.getRecord(i).getValue(name));
			assertEquals(level.getValue().intValue(), names.size());
			assertTrue(names.toString(), names.stream().allMatch(value -> value != null && !value.toString().isEmpty()));
			assertTrue(names.toString(), level.getKey().equals("productPage") || names.contains("Rhein Kraftfahrt VVaG"));
		}
	}

	/// the next start: its fixture task finds the files downloaded before unchanged and reads the
	/// classes, which the download holds in memory only, again from their kept file, once a start
	/// (not at the task's later runs)
	@Test
	public void the_classes_are_there_again_at_the_next_start() throws Exception
	{
		download();
		int stores = Managed_context.getDefaultContext().getPersistentStores("Class").size();
		IMA_fixtures_task start = new IMA_fixtures_task(new IMA_fixtures_mgr(fixtures.message_handler(), Managed_context.getDefaultContext(),
			fixtures.getBase_directory().getParentFile(), fixtures.app_version(), IMA_fixtures.Branch.HEAD).current());
		start.insurance_enabled = false;
		start.executor(new Same_thread_executor_service()).execute();
		assertNull(start.getException());
		assertEquals(stores + 1, Managed_context.getDefaultContext().getPersistentStores("Class").size());
		start.executor(new Same_thread_executor_service()).execute();
		assertEquals(stores + 1, Managed_context.getDefaultContext().getPersistentStores("Class").size());
	}

	/// "Dokumente beim Start laden": the start's paper download (IMA_app_advisor.startPdfDownloadTask)
	/// with the advisor of application.xml asks the message server for the papers' list through the
	/// advisor's message handler and splits it into the cache of the local app data
	@Test
	public void the_papers_are_fetched_at_the_start() throws Exception
	{
		IMA_app_advisor advisor = (IMA_app_advisor)Application.getInstance().getBean("app_advisor");
		advisor.getVersion().load(launcher);
		ImaPdfDownloadTask task = new ImaPdfDownloadTask(advisor);
		task.executor(new Same_thread_executor_service()).execute();
		assertNull(task.getException());
		assertTrue(new File(advisor.getUserData().getLocalAppData(), "cache/Paper-MUSTER-AVB.xml").isFile());
	}

	/// "Produkt bearbeiten" on a downloaded product: its editor gets the product of its release from the
	/// product server stand-in and sends the edited one back
	@Test
	public void a_product_is_fetched_from_the_product_server_and_sent_back() throws Exception
	{
		// as the program's start sets it (SystemUtil.configureStandardBehaviours)
		Xml.standardEncoding = "ISO-8859-15";
		download();
		File data = tmp.newFolder("product-server");
		Files.writeString(new File(data, "users.properties").toPath(), "makler=geheim\n");
		File held = new File(data, "products/_db_ima_Release_MUSTER-KFZ-2026.xml.xml");
		held.getParentFile().mkdirs();
		// stored in the ISO-8859-15 it declares
		Files.writeString(held.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><Product config=\"evvemex/ima/product/1.2/config.xml\" "
			+ "id=\"/db/ima/Product/MUSTER-KFZ.xml\"><Name>Kfz Südstadt</Name></Product>", Charset.forName("ISO-8859-15"));
		Product_server server = new Product_server(data);
		server.start(0);
		System.setProperty("ima.controller.product_server.url", "http://127.0.0.1:" + server.port() + "/tariffs/");
		try
		{
			// the editor as Product_ui_node's cmd_edit_product makes it
			ProductEditor editor = (ProductEditor)Ima_test_application.create(new HashMap<>(Map.of("ProductEditor", Xml.load(
				"<ProductEditor config=\"evvemex/ima/product/editor/1.1/config.xml\"><Product>/db/ima/Product/MUSTER-KFZ.xml</Product>"
				+ "<Class>/db/ima/Class/Kfz.xml</Class></ProductEditor>", Xml.DocumentType.TINY_TREE))));
			// (the closing messages of get and send need a screen)
			editor.get("makler", "geheim");
			assertEquals("Produkteditor: Kfz Südstadt", editor.description());
			editor.set_value("/ProductEditor/Temp/Product/Name", "Kfz Komfort Größe Süd");
			editor.send("makler", "geheim");
			assertEquals("Kfz Komfort Größe Süd", Xml.load(held, Xml.DocumentType.JAXP_TREE).xpath_text("/Product/Name"));
		}
		finally
		{
			server.stop();
		}
	}

	/// an editor whose product is no longer in the store fetches and sends nothing, and says so
	@Test
	public void an_editor_whose_product_is_gone_gets_and_sends_nothing() throws Exception
	{
		ProductEditor editor = (ProductEditor)Ima_test_application.create(new HashMap<>(Map.of("ProductEditor", Xml.load(
			"<ProductEditor config=\"evvemex/ima/product/editor/1.1/config.xml\"><Product>/db/ima/Product/GIBT-ES-NICHT.xml</Product>"
			+ "</ProductEditor>", Xml.DocumentType.TINY_TREE))));
		assertFalse(editor.get("makler", "geheim"));
		assertFalse(editor.send("makler", "geheim"));
		assertNull(editor.storeAsFile());
	}
}
