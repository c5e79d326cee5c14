package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.extension.INExtensionManager;
import fad.messaging.Messaging_handler_base;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.messaging.EvbGetAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.XMLResource;

import ima.stub.calculation_service.Calculation_service;

import ixrerix.Xml;

/**
 * The job "an online calculation answered": the eVB of a contract requested as the program does it
 * (Contract_evb_ui_node's cmd_evb_get = EvbGetAction, which builds the EVBGet message from the eVB
 * contract and its records and sends it through the bean calculationMessageHandler of application.xml),
 * answered by the calculation service stand-in on a free loopback port.
 */
public class Evb_job_test
{
	static final String EVB = "evvemex/ima/contract/evb/2/config.xml";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static Calculation_service service;
	private static File service_data;

	/// the insurer and its product of the supplier data, with a release of the product
	private static Managed_document supplier, product;

	@BeforeClass
	public static void open() throws Exception
	{
		XMLDB_persistent_store store = Ima_test_application.start(tmp.newFolder("ima"));
		service = new Calculation_service(service_data = tmp.newFolder("calculation-service"));
		service.start(0);
		// the program's application.xml, as Application_launcher loads it, and its setting
		// -Dappxt.calculationMessageHandler.destinationURL pointed at the stand-in
		INExtensionManager.getInstance().load(Xml.load(Xml.xml_input_source(Evb_job_test.class.getResource("/application.xml")), Xml.DocumentType.TINY_TREE));
		((Messaging_handler_base)Application.getInstance().getBean("calculationMessageHandler"))
			.setDestinationURL("http://127.0.0.1:" + service.port() + "/calc");
		// the current broker, whom the eVB's check names as the one who asks it
		Preferences.app_preferences().current_broker(create("evvemex/ima/broker/1.1/config.xml", null, null, "Name", "Maklerbüro Beispiel"));
		supplier = create("evvemex/ima/supplier/1.1/config.xml", null, null, "Name", "Muster Versicherung");
		product = create("evvemex/ima/product/1.2/config.xml", null, null, "Name", "Kfz");
		supplier_data(store, product.getId());
	}

	/// The supplier data as the download (IMA_remote_fixture) leaves it in the store: a release record
	/// of the product in the Release collection (a "fixture-" resource, as Receiving_xml_resource names
	/// it) and the cache document releaseByProduct (store_cache_file: /db/ima/cache, one child per
	/// product id, listing its releases' ids), which Product.releases() reads.
	private static void supplier_data(XMLDB_persistent_store store, String product_id) throws Exception
	{
		String release_id = "/db/ima/Release/fixture-release-001.xml";
		store_resource(store, "/db/ima/Release", "fixture-release-001.xml",
			"<Release id=\"" + release_id + "\"><Name>Kfz 2026</Name><From>2020-01-01</From><To/>"
			+ "<WS>evb</WS><References><Reference relation=\"Produkt\" id=\"" + product_id + "\"/></References></Release>");
		store_resource(store, "/db/ima/cache", "releaseByProduct.xml",
			"<Result time=\"0\" hash=\"0\"><Product id=\"" + product_id + "\"><Release id=\"" + release_id + "\"/></Product></Result>");
	}

	private static void store_resource(XMLDB_persistent_store store, String collection_path, String name, String content) throws Exception
	{
		Collection collection = store.emplace_collection_by_path(collection_path);
		XMLResource resource = (XMLResource)collection.createResource(name, XMLResource.RESOURCE_TYPE);
		resource.setContent(content);
		store.store_xml_resource(collection, resource);
	}

	@AfterClass
	public static void close() throws Exception
	{
		service.stop();
		INExtensionManager.getInstance().load(Xml.load("<application/>", Xml.DocumentType.TINY_TREE));
	}


	@SuppressWarnings("unchecked")
	private static <T extends Managed_document> T create(String config, String parent, String relation, String... fields) throws Exception
	{
		Map<Object, Object> parameters = new HashMap<>();
		for ( int i = 0; i < fields.length; i += 2 )
			parameters.put(fields[i], fields[i + 1]);
		parameters.put("config", config);
		if ( parent != null )
		{
			parameters.put("parent", parent);
			parameters.put("relation", relation);
		}
		return (T)Ima_test_application.create(parameters);
	}

	/// an eVB contract of a customer as the broker fills it in its view: vehicle cover, insurer, product
	private static Contract_EVB evb_contract(String customer_name) throws Exception
	{
		Managed_document customer = create(Record_jobs_test.PERSON, null, null, "Vorname", "Erika", "Name", customer_name,
			"Strasse", "Hauptstraße", "PLZ", "50667", "Ort", "Köln");
		// the elements EvbGetAction and Contract.do_seal write into (xpath_elem(..).setText), present and
		// empty as the record's form leaves them; a new record gets no such skeleton (notes/evb.md)
		Contract_EVB evb = create(EVB, customer.getId(), "Vertraege", "Status", "antrag", "Beginn", "2026-12-20", "VSNR", "",
			"EVBNummer", "", "EVBBegin", "", "EVBValidity", "", "EVBHint", "", "EVBError", "", "Zustand", "", "Seal", "");
		evb.add_reference("Anbieter", supplier.getId());
		evb.add_reference("Produkt", product.getId());
		evb.set_value("/Contract/Deckung", "haftpflicht");
		evb.setChanged(true);
		assertTrue(evb.store(File_line.file_line("evb")));
		return evb;
	}

	/// cmd_evb_get on the contract's view, opened from its customer's view
	private static boolean request(Contract_EVB evb, EvbGetAction action) throws Throwable
	{
		Managed_ui_document customer_view = new Managed_ui_document("dialog", null, Managed_document.load(evb.xpath_val("/Contract/References/Reference[@relation = 'Kunde']/@id")));
		Managed_ui_document evb_view = evb.create_ui_document(customer_view, "dialog", new HashMap<>());
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put(Managed_abstract_action.PARENT_UI_DOCUMENT, evb_view);
		return action.execute(parameters);
	}

	@Test
	public void an_evb_number_is_requested_and_kept_on_the_contract() throws Throwable
	{
		Contract_EVB evb = evb_contract("Mustermann");
		EvbGetAction action = new EvbGetAction();
		assertTrue("EvbGetAction refused: " + evb.xpath_val("/Contract/EVBError"), request(evb, action));
		String number = evb.xpath_val("/Contract/EVBNummer");
		assertTrue(number, number.matches("[A-Z2-9]{7}"));
		assertEquals(number, action.evb_nr());
		assertEquals(number, evb.xpath_val("/Contract/VSNR"));
		assertFalse(evb.xpath_val("/Contract/EVBValidity").isEmpty());
		assertEquals(number, Managed_document.load(evb.getId()).xpath_val("/Contract/EVBNummer"));
	}

	/// the request is sent in the encoding it declares, by which the service reads it
	@Test
	public void the_service_gets_the_customers_umlauts() throws Throwable
	{
		// as the program's start sets it (SystemUtil.configureStandardBehaviours)
		Xml.standardEncoding = "ISO-8859-15";
		EvbGetAction action = new EvbGetAction();
		assertTrue(request(evb_contract("Größmann"), action));
		java.util.Properties issued = new java.util.Properties();
		issued.load(new java.io.FileInputStream(new File(service_data, "evb.properties")));
		assertTrue(issued.getProperty(action.evb_nr()), issued.getProperty(action.evb_nr()).startsWith("Größmann|"));
	}

	@Test
	public void missing_data_is_refused_with_the_services_message() throws Throwable
	{
		Contract_EVB evb = evb_contract("Ohneort");
		evb.set_value("/Contract/Deckung", "");
		EvbGetAction action = new EvbGetAction();
		assertFalse(request(evb, action));
		assertEquals("", evb.xpath_val("/Contract/EVBNummer"));
		assertEquals("Fehlende Angaben: Fahrzeug: Deckung", evb.xpath_val("/Contract/EVBError"));
	}

	/// an eVB made on its customer's Vertraege level (▾ Contract_Evb: the relation's createDocumentByPath, stored from
	/// its view) before the current broker had a name, opened again once the broker is named: it names the broker, and
	/// the request seals it with its number (it is an application, as Contract.archive wants) and keeps its Beginn
	@Test
	public void an_evb_made_on_the_customers_level_is_sealed_with_its_number() throws Throwable
	{
		Broker broker = create("evvemex/ima/broker/1.1/config.xml", null, null, "Ort", "Köln");
		Preferences.app_preferences().current_broker(broker);
		Person customer = create(Record_jobs_test.PERSON, null, null, "Vorname", "Nora", "Name", "Neu", "PLZ", "50667", "Ort", "Köln");
		Contract_EVB evb = (Contract_EVB)customer.relation_info("Vertraege").createDocumentByPath(EVB, customer, customer.getId(), "Kunde");
		evb.set("Beginn", "2027-01-01");
		evb.add_reference("Anbieter", supplier.getId());
		evb.add_reference("Produkt", product.getId());
		evb.set_value("/Contract/Deckung", "haftpflicht");
		evb.setChanged(true);
		assertTrue(evb.store(File_line.file_line("view")));
		evb.transform(true, new HashMap<>());
		broker.set("Name", "Maklerbüro Später");
		assertTrue(broker.store(File_line.file_line("broker")));
		evb.transform(true, new HashMap<>());
		assertTrue("EvbGetAction refused: " + evb.xpath_val("/Contract/EVBError"), request(evb, new EvbGetAction()));
		Managed_document sealed = Managed_document.load(evb.getId());
		assertFalse(sealed.xpath_val("/Contract/Seal").isEmpty());
		assertEquals("2027-01-01", sealed.get("Beginn"));
	}

	/// an eVB whose archiving fails after the service gave its number (a contract, which Contract.archive refuses to
	/// seal) has its eVB fields cleared (Contract_EVB.clear_evb_nr), not its Beginn
	@Test
	public void a_failed_archive_keeps_the_beginn() throws Throwable
	{
		Contract_EVB evb = evb_contract("Vertrag");
		evb.set("Status", "vertrag");
		try
		{
			request(evb, new EvbGetAction());
		}
		catch ( IllegalStateException expected )
		{
		}
		assertEquals("2026-12-20", evb.get("Beginn"));
	}

	/// the eVB chain of Contract_EVB: its EVBGet step hands the service's answer on to the response stylesheet
	@Test
	public void the_evb_chains_request_step_hands_on_the_answer() throws Throwable
	{
		System.setProperty("ima.controller.evb.url", "http://127.0.0.1:" + service.port() + "/calc");
		Contract_EVB evb = evb_contract("Kette");
		managed_data.Transformation_scope request = new managed_data.Transformation_scope(evb, Xml.createDocument("<request><body/></request>"),
			new HashMap<>(), null, null, null, null);
		managed_data.Transformation_scope answer = evb.new TransformationEvbGet().transform(request);
		assertEquals("-1", answer.document.getRootElement().xpath_text("/result/evb"));
	}

	/// a contract application's online calculation ("Online berechnen": Contract_ui_node's, as its task runs it, with
	/// the template request) asks the calculation service the price of its product for its customer; the service's
	/// report of the product reaches the calculation's progress, and the contract's view shows the price, or that there
	/// is none (an application without product); the open view shows the first price at once: the contract is
	/// transformed, which its view follows, once the result is there
	@Test
	public void an_application_asks_the_price_of_its_product() throws Exception
	{
		String product_name = product.id().absolute_id().replaceAll(".*/|\\.xml$", "");
		java.nio.file.Files.writeString(new File(service_data, "tariffs.properties").toPath(), product_name + "=480.00\n");
		Managed_document customer = create(Record_jobs_test.PERSON, null, null, "Name", "Preis", "PLZ", "50667", "Geburtsdatum", "04.05.1990");
		Contract contract = create(Record_jobs_test.CONTRACT, customer.getId(), "Vertraege", "Status", "antrag", "Beginn", "01.01.2027");
		contract.add_reference("Produkt", product.getId());
		List<Object> results_seen = new ArrayList<>();
		managed_data.Managed_transformation_chain.Managed_transform_listener view = new managed_data.Managed_transformation_chain.Managed_transform_listener()
		{
			@Override
			public void on_transformed(managed_data.Abstract_document document, Map<Object, Object> params)
			{
				if ( document == contract )
					results_seen.add(fad.xml.IDACache.getTaskResultCache(null).getValue(contract.getId() + "-calculation"));
			}
		};
		fad.swingXt.task.Task_base calculation = new fad.swingXt.task.Task_base("online_calculation")
		{
			@Override
			protected void asyncExecution()
			{
			}
		};
		contract.install_listener(view);
		try
		{
			assertTrue(new net.evvemex.ima.gui.node.Contract_ui_node(contract)
			{
				boolean calculate() throws Exception
				{
					return online_calculation_action(new HashMap<>(), calculation.progress_source_helper(), calculation.messageSourceHelper());
				}
			}.calculate());
		}
		finally
		{
			contract.remove_listener(view);
		}
		assertTrue(calculation.messageSourceHelper().getDescription(), calculation.messageSourceHelper().getDescription().contains(product_name));
		assertTrue(contract.xpath_elem("/Contract/Temp/Hash") != null);
		assertTrue("the view's last transform has the result", results_seen.get(results_seen.size() - 1) != null);
		assertEquals("480,00 \u20AC", calculated(contract));

		Contract without_product = create(Record_jobs_test.CONTRACT, customer.getId(), "Vertraege", "Status", "antrag", "Beginn", "01.01.2027");
		assertTrue(new net.evvemex.ida.gui.Managed_document_action_controller.Transformer(without_product, "request", new HashMap<>()).transform());
		assertEquals("Kein Preis ermittelt", calculated(without_product));
	}

	/// what the contract's view shows as calculated online
	private static String calculated(Contract contract) throws Exception
	{
		Managed_ui_document view = contract.create_ui_document(null, "dialog", new HashMap<>());
		view.transform();
		return view.xml_root_element().xpath_text("//Label[@text = 'Online berechnet']/following-sibling::Label[1]/@text");
	}
}
