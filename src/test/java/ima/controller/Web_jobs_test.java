/*
 * Runs the program's local web engine on jetty over a test application and calls its routes over
 * HTTP. The routes cover comparison pages priced by the online calculation, a calculator, test
 * cases and results, documents made from files, look-ups, eVB numbers, and web forms that write
 * into stored documents. open sets things up in order: the store, the caches, the two local HTTP
 * services with their tariff files, and the application beans with the calculation handler aimed
 * at the local service. Then come the supplier data, a customer, and last the engine, polled until
 * its port is bound. call and get send requests to that address. made takes from a form's answer
 * the path of the document it created, which tests then open with suffixes such as /edit, /run or
 * .xml.
 */
package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.extension.INExtensionManager;
import fad.messaging.Messaging_handler_base;
import fad.web_engine.jetty.Web_engine_jetty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.File_line;
import managed_data.ImmutableXmlFilePersistentStore;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.IMA_web_engine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.XMLResource;

import ima.stub.calculation_service.Calculation_service;
import ima.stub.comparison_service.Comparison_service;

import ixrerix.Xml;

/**
 * The pages and forms of the local web engine (IMA_web_engine on jetty, the stylesheets of
 * src/main/resources/evvemex/ima/share, evvemex/web and vbote/rechner): a comparison priced by the
 * online calculation stand-in, a calculator, test cases, the look-ups. The class records KFZ and eVB
 * with their products are supplier data, put where the download leaves them (the classes in a store
 * of their own, the products in the database).
 */
public class Web_jobs_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Web_engine_jetty engine;
	private static Calculation_service calculation;
	private static Comparison_service comparison_service;
	private static Managed_document customer;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		System.setProperty("fad.web_engine.jetty.host", "127.0.0.1");
		System.setProperty("fad.web_engine.jetty.port", "0");
		store = Ima_test_application.start(tmp.newFolder("ima"));
		// the caches of the stylesheets' documents, as the program's start makes them
		Application.app_advisor().createGlobalCaches(Application.app_advisor().getGlobalCacheCoordinator());
		calculation = new Calculation_service(tmp.newFolder("calculation-service"));
		// The calculation service knows premiums for KFZ_ALPHA (480.00) and KFZ_BETA (395.50) and
		// none for KFZ_GAMMA, so pricing GAMMA fails.
		Files.writeString(new File(tmp.getRoot(), "calculation-service/tariffs.properties").toPath(), "KFZ_ALPHA=480.00\nKFZ_BETA=395.50\n");
		calculation.start(0);
		comparison_service = new Comparison_service(tmp.newFolder("comparison-service"));
		// The token makler1 is granted KFZ_ALPHA and KFZ_GAMMA, so a comparison made with it lists
		// two of the KFZ class's three products.
		Files.writeString(new File(tmp.getRoot(), "comparison-service/tariffs.properties").toPath(), "makler1=KFZ_ALPHA,KFZ_GAMMA\n");
		comparison_service.start(0);
		// The program reads this property to reach the comparison service's tariff list.
		System.setProperty("net.evvemex.ima.comparison.tariffs_url", "http://127.0.0.1:" + comparison_service.port() + "/tariffs");
		// the beans of application.xml, the calculation's address pointed at the stand-in
		INExtensionManager.getInstance().load(Xml.load(Xml.xml_input_source(Web_jobs_test.class.getResource("/application.xml")), Xml.DocumentType.TINY_TREE));
		((Messaging_handler_base)Application.getInstance().getBean("calculationMessageHandler"))
			.setDestinationURL("http://127.0.0.1:" + calculation.port() + "/calc");
		// the classes as the download leaves them: in a store of their own (IMA_remote_fixture expands the "class" file)
		ImmutableXmlFilePersistentStore.expandXml(new ByteArrayInputStream(("<Result><Class config=\"evvemex/ima/class/1.1/config.xml\" id=\"/db/ima/Class/KFZ.xml\">"
			+ "<Name>Kfz-Versicherung</Name><Kuerzel>kfz</Kuerzel><References><Reference relation=\"Produkt\" id=\"/db/ima/Product/KFZ_ALPHA.xml\"/>"
			+ "<Reference relation=\"Produkt\" id=\"/db/ima/Product/KFZ_BETA.xml\"/><Reference relation=\"Produkt\" id=\"/db/ima/Product/KFZ_GAMMA.xml\"/>"
			+ "</References></Class><Class config=\"evvemex/ima/class/1.1/config.xml\" id=\"/db/ima/Class/EVB.xml\"><Name>eVB</Name><Kuerzel>evb</Kuerzel>"
			+ "<References><Reference relation=\"Produkt\" id=\"/db/ima/Product/EVB_ALPHA.xml\"/></References></Class></Result>").getBytes(StandardCharsets.UTF_8)),
			Managed_context.getDefaultContext().getGlobalCacheCoordinator().newCacheCoordinator(ImmutableXmlFilePersistentStore.class.getName()));
		// EVB_ALPHA references supplier ALPHA. This is the supplier the issued eVB number is
		// expected to name.
		store_resource("/db/ima/Product", "EVB_ALPHA.xml", "<Product config=\"evvemex/ima/product/1.2/config.xml\" id=\"/db/ima/Product/EVB_ALPHA.xml\"><Name>eVB Alpha</Name>"
			+ "<References><Reference relation=\"Anbieter\" id=\"/db/ima/Supplier/ALPHA.xml\"/></References></Product>");
		// Three KFZ products are stored, each referencing the KFZ class back.
		for ( String product : new String[] { "ALPHA", "BETA", "GAMMA" } )
			store_resource("/db/ima/Product", "KFZ_" + product + ".xml", "<Product config=\"evvemex/ima/product/1.2/config.xml\" id=\"/db/ima/Product/KFZ_"
				+ product + ".xml\"><Name>Kfz " + product + "</Name><References><Reference relation=\"Sparte\" id=\"/db/ima/Class/KFZ.xml\"/></References></Product>");
		// An empty releaseByProduct document is stored in the cache collection.
		store_resource("/db/ima/cache", "releaseByProduct.xml", "<Result/>");
		customer = Managed_configuration.config_by_path("evvemex/ima/person/1.2/config.xml").create();
		customer.turn_into(Managed_document.StateType.RICH);
		customer.set("Vorname", "Vera");
		customer.set("Name", "Gleich");
		customer.set("Geburtsdatum", "1980-01-01");
		// The postcode 10115 is what the Berlin factor in the comparison price and the address
		// look-ups rely on.
		customer.set("PLZ", "10115");
		customer.transform(true);
		customer.assign();
		customer.setChanged(true);
		assertTrue(customer.store(File_line.file_line("customer")));

		engine = new Web_engine_jetty();
		new IMA_web_engine((IMA_app_advisor)Application.app_advisor(), engine);
		// Waits up to 200 rounds of 50 ms, about 10 seconds, for the engine to report an address
		// with a positive port. If none comes, the first engine.address().get() in a test throws.
		for ( int i = 0; i < 200 && (!engine.address().isPresent() || engine.address().get().getPort() <= 0); i++ )
			Thread.sleep(50);
	}

	@AfterClass
	public static void close() throws Exception
	{
		calculation.stop();
		comparison_service.stop();
		// Loading an empty application replaces the beans loaded in open, including the
		// calculation handler aimed at the local service.
		INExtensionManager.getInstance().load(Xml.load("<application/>", Xml.DocumentType.TINY_TREE));
		if ( store != null )
			store.close();
	}

	private static void store_resource(String collection_path, String name, String content) throws Exception
	{
		// The collection is made if missing. The XML resource is then created under the given
		// name, filled, and stored through the store.
		Collection collection = store.emplace_collection_by_path(collection_path);
		XMLResource resource = (XMLResource)collection.createResource(name, XMLResource.RESOURCE_TYPE);
		resource.setContent(content);
		store.store_xml_resource(collection, resource);
	}

	/// the status, the count header and the body of a request
	private static String[] call(String method, String path, String body, String content_type) throws Exception
	{
		// The path is resolved against the engine's bound address. A body is sent as UTF-8, with
		// the given content type, only when it is not null.
		HttpURLConnection connection = (HttpURLConnection)engine.address().get().resolve(path).toURL().openConnection();
		connection.setRequestMethod(method);
		if ( body != null )
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", content_type);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// Status 400 and above is read from the error stream. A null stream gives an empty body.
		// The result is {status, count header or null, body}.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			return new String[] { String.valueOf(status), connection.getHeaderField("count"),
				in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	/// a form's new document: the path its page redirects to
	private static String made(String[] answer)
	{
		// The pattern takes the path before /edit from the answer's URL=. For example,
		// URL=/calculator/versorgung/7/edit gives /calculator/versorgung/7. If nothing matches,
		// the assertion fails and shows the body.
		Matcher matcher = Pattern.compile("URL=(/[^\"#]*)/edit").matcher(answer[2]);
		assertTrue(answer[2], matcher.find());
		return matcher.group(1);
	}

	private static String get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)engine.address().get().resolve(path).toURL().openConnection();
		// Any status other than 200 fails the test, with the path as the failure message.
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void a_comparison_page_served_by_the_local_web_engine() throws Exception
	{
		// The context id and the class id contain slashes, so both are URL-encoded as query
		// values.
		String page = get("/comparison/?context=" + URLEncoder.encode(customer.id().absolute_id(), StandardCharsets.UTF_8)
			+ "&class=" + URLEncoder.encode("/db/ima/Class/KFZ.xml", StandardCharsets.UTF_8));
		assertTrue(page, page.contains("<h1>Vergleich</h1>"));
		assertTrue(page, page.contains("Für Vera Gleich"));
		assertTrue(page, page.contains("href=\"/comparison/KFZ/class?context="));

		// the link leads to the class's landing page
		String landing = get("/comparison/KFZ/class");
		assertTrue(landing, landing.contains("Vergleich starten"));
	}

	@Test
	public void a_quick_comparison_priced_by_the_online_calculation() throws Exception
	{
		// made with the token whose tariffs the comparison service hands out: two of the class's three
		String comparison = made(call("GET", "/comparison/kfz/new?token=makler1&context="
			+ URLEncoder.encode(customer.id().absolute_id(), StandardCharsets.UTF_8), null, null));
		String page = get(comparison + "/edit");
		assertTrue(page, page.contains("Kfz ALPHA") && page.contains("Kfz GAMMA") && !page.contains("Kfz BETA"));
		// "2 offen" counts the two listed tariffs whose prices are still open.
		assertTrue(page, page.contains("Preise anfragen (2 offen)"));

		String[] prices = null;
		// Polls request_prices up to 20 times, 200 ms apart, until the count header is "0",
		// meaning no price request is still open. prices starts as null, so the first call always
		// runs.
		for ( int i = 0; i < 20 && (prices == null || !"0".equals(prices[1])); i++, Thread.sleep(200) )
			prices = call("GET", comparison + "/request_prices", null, null);
		assertEquals("0", prices[1]);
		// 480.00 a year, Berlin x1.1; no premium for GAMMA
		String stored = get(comparison + ".xml");
		assertTrue(stored, stored.contains("<Price state=\"ask\">528,00</Price>"));
		// The tariff with no premium at the service is marked failed, with a message that names
		// KFZ_GAMMA.
		assertTrue(stored, stored.matches("(?s).*failed=\"true\".*Kein Tarif f\u00fcr KFZ_GAMMA.*"));
		// An id the engine never made, 999, answers 404.
		assertEquals("404", call("GET", "/comparison/kfz/999/edit", null, null)[0]);

		// the contract made of it: the comparison's class, customer and price of the chosen tariff
		HttpURLConnection connection = (HttpURLConnection)engine.address().get().resolve(comparison + "/contract?product=/db/ima/Product/KFZ_ALPHA.xml").toURL().openConnection();
		// Redirects are not followed, so the Location header can be read. The regex keeps
		// /contract/kfz/<number> from a location ending in /edit.
		connection.setInstanceFollowRedirects(false);
		String contract = connection.getHeaderField("Location").replaceAll("^.*(/contract/kfz/[0-9]+)/edit$", "$1");
		String made = get(contract + ".xml");
		// The contract takes the 528,00 of the chosen ALPHA tariff and refers to the comparison's
		// customer with the relation Kunde.
		assertTrue(made, made.contains("<Beitrag>528,00</Beitrag>") && made.contains("id=\"" + customer.id().absolute_id() + "\" relation=\"Kunde\""));
	}

	@Test
	public void a_calculator_computes_and_stores_a_note() throws Exception
	{
		String calculator = made(call("GET", "/calculator/versorgung/new", null, null));
		get(calculator + "/edit");
		// A non-numeric net income, abc, leaves the form incomplete, and the LueckeDann cell stays
		// empty.
		String page = call("POST", calculator + "/", "Nettoeinkommen=abc&Rente=1200&Jahre=20&Inflation=3&action=calculate",
			"application/x-www-form-urlencoded")[2];
		assertTrue(page, page.contains("class=\"incomplete\"") && page.contains("id=\"LueckeDann\"></td>"));
		// The store action computes the result and writes the note. The page then shows LueckeDann
		// as 2167.33.
		page = call("POST", calculator + "/", "Nettoeinkommen=3000&action=store", "application/x-www-form-urlencoded")[2];
		assertTrue(page, page.contains("id=\"LueckeDann\">2167.33"));
		// The note's resource name is the last path segment plus .xml. For example,
		// /calculator/versorgung/7 gives 7.xml in /db/ima/Note.
		String name = calculator.substring(calculator.lastIndexOf('/') + 1) + ".xml";
		XMLResource note = (XMLResource)store.emplace_collection_by_path("/db/ima/Note").getResource(name);
		assertTrue(String.valueOf(note), note != null && note.getContent().toString().contains("<LueckeDann>2167.33</LueckeDann>"));
	}

	@Test
	public void a_test_case_made_run_and_its_result_shown() throws Exception
	{
		// Test expects Beitrag 528,00, and %s fills the Beitrag of AssetStructure. 528,00 passes;
		// 499,00 fails with "erwartet 528,00, ist 499,00".
		String testcase = "<Testcase config=\"evvemex/ima/testcase/1.1/config.xml\"><supplier>Alpha</supplier><class>Kfz</class><product>Komfort</product>"
			+ "<Test><Note type=\"offer\"><Beitrag>528,00</Beitrag></Note></Test><AssetStructure><Note type=\"offer\"><Beitrag>%s</Beitrag></Note></AssetStructure></Testcase>";
		String passing = made(call("POST", "/testcase/new", String.format(testcase, "528,00"), "application/xml"));
		String result = get(passing + "/run");
		assertTrue(result, result.contains("1 Testf\u00e4lle: 1 erfolgreich, 0 fehlgeschlagen"));
		// the controller keeps no document of an earlier request
		assertEquals("404", call("GET", "/testcase/999/edit", null, null)[0]);

		String failing = made(call("POST", "/testcase/new", String.format(testcase, "499,00"), "application/xml"));
		result = get(failing + "/run");
		assertTrue(result, result.contains("0 erfolgreich, 1 fehlgeschlagen") && result.contains("Beitrag: erwartet 528,00, ist 499,00"));
	}

	/// a test case or test result made from a file (/new?file=) takes none from outside its folder; a result one of the working folder
	@Test
	public void a_test_case_or_result_takes_no_file_from_outside_its_folder() throws Exception
	{
		String testcase = "<Testcase config=\"evvemex/ima/testcase/1.1/config.xml\"><supplier>%s</supplier></Testcase>";
		// This file lies in the temporary root, outside the working folder. Its supplier Fremd
		// must not show up in either new document.
		File outside = tmp.newFile("Testcase.xml");
		Files.writeString(outside.toPath(), String.format(testcase, "Fremd"));
		String file = "/new?file=" + URLEncoder.encode(outside.getPath(), StandardCharsets.UTF_8);
		assertTrue(!get(made(call("GET", "/testcase" + file, null, null)) + "/edit").contains("Fremd"));
		assertTrue(!get(made(call("GET", "/testresult" + file, null, null)) + "/edit").contains("Fremd"));
		// target/Testcase.xml is given as a relative path under the working directory, and its
		// supplier Eigen does show up in the test result.
		Files.writeString(new File("target", "Testcase.xml").toPath(), String.format(testcase, "Eigen"));
		assertTrue(get(made(call("GET", "/testresult/new?file=target/Testcase.xml", null, null)) + "/edit").contains("Eigen"));
	}

	/// a contract made from a file (/new?file=): one of the working folder is read, one outside it is not
	@Test
	public void a_contract_made_from_a_file_of_the_working_folder_only() throws Exception
	{
		String contract = "<Contract config=\"evvemex/ima/contract/web/1/config.xml\"><VSNR>%s</VSNR></Contract>";
		File outside = tmp.newFile("Contract.xml");
		Files.writeString(outside.toPath(), String.format(contract, "VS-fremd"));
		// A contract from the outside file must not carry VS-fremd, while one from
		// target/Contract.xml does carry VS-eigen.
		assertTrue(!get(made(call("GET", "/contract/kfz/new?file=" + URLEncoder.encode(outside.getPath(), StandardCharsets.UTF_8), null, null)) + ".xml").contains("VS-fremd"));
		Files.writeString(new File("target", "Contract.xml").toPath(), String.format(contract, "VS-eigen"));
		assertTrue(get(made(call("GET", "/contract/kfz/new?file=target/Contract.xml", null, null)) + ".xml").contains("VS-eigen"));
	}

	@Test
	public void the_look_ups_and_the_online_evb_answer() throws Exception
	{
		// jobs.xml is written straight into the local app data. /professions/job/Mau.json keeps
		// entries of type job that match Mau, so only Maurer is listed.
		Files.writeString(new File(Application.app_advisor().getUserData().getLocalAppData(), "jobs.xml").toPath(),
			"<Berufe><Beruf Typ=\"job\">Maurer</Beruf><Beruf Typ=\"job\">Koch</Beruf><Beruf Typ=\"studium\">Medizin</Beruf></Berufe>");
		String professions = get("/professions/job/Mau.json");
		assertTrue(professions, professions.contains("Maurer") && !professions.contains("Koch") && !professions.contains("Medizin"));
		get("/addresses/cities/10115");
		get("/addresses/streets/10115/Berlin");
		// A four-digit postcode, 1011, answers 404.
		assertEquals("404", call("GET", "/addresses/cities/1011", null, null)[0]);
		String jobs = get("/jobs?class_id=/db/ima/Class/KFZ.xml");
		// The jobs page for the KFZ class is titled with the class's name and lists job entries
		// with their type in parentheses, such as Koch (job).
		assertTrue(jobs, jobs.contains("Berufe Kfz-Versicherung") && jobs.contains("<li>Koch (job)</li>"));
		// the insurers: the suppliers' names of the supplier data
		store_resource("/db/ima/Supplier", "ALPHA.xml", "<Supplier id=\"/db/ima/Supplier/ALPHA.xml\"><Name>Alpha Versicherung AG</Name></Supplier>");
		assertTrue(get("/insurer").contains("<li>Alpha Versicherung AG</li>"));
		// A new eVB contract with a preselected asset group still redirects to its edit page under
		// /contract/evb/.
		assertTrue(made(call("GET", "/contract/evb/new?preselected_assetgroup=/db/ima/Assetgroup/Person.xml", null, null)).startsWith("/contract/evb/"));
	}

	@Test
	public void an_evb_number_asked_for_a_contract() throws Exception
	{
		// an application with its question for the eVB, as the web form posts it; once without the broker
		String application = "<Contract config=\"evvemex/ima/contract/web/1/config.xml\"><Class>/db/ima/Class/KFZ.xml</Class><Deckung>vollkasko</Deckung>%s"
			+ "<Assets><Group id=\"Kunde\"><Asset relation=\"Kunde\" id=\"" + customer.id().absolute_id() + "\"><Name>Gleich</Name><PLZ>10115</PLZ><Ort>Berlin</Ort></Asset></Group>"
			+ "<Group group=\"Landfahrzeuge\"><Asset id=\"/db/ima/Asset/K-AB-123.xml\"/></Group></Assets>"
			+ "<Questions-Order><Question key=\"evb\"><Answer/></Question></Questions-Order></Contract>";
		String incomplete = made(call("POST", "/contract/kfz/new", String.format(application, ""), "application/xml"));
		// The eVB request is posted with an empty form body. The number, if issued, is written
		// into the Answer of the question with key evb.
		call("POST", incomplete + "/evb", "", "application/x-www-form-urlencoded");
		// refused by the online calculation (its stand-in names what is missing): no number
		assertTrue(get(incomplete + ".xml").contains("<Answer/>"));
		// evb.properties is missing, which means the calculation service issued no number for the
		// request without a broker.
		assertTrue(!new File(tmp.getRoot(), "calculation-service/evb.properties").exists());

		String contract = made(call("POST", "/contract/kfz/new", String.format(application, "<Broker><Name>Nordmakler</Name></Broker>"), "application/xml"));
		call("POST", contract + "/evb", "", "application/x-www-form-urlencoded");
		String issued = Files.readString(new File(tmp.getRoot(), "calculation-service/evb.properties").toPath());
		// issued for the customer, the vehicle and the supplier of the eVB class's product, put into the question
		String number = issued.replaceAll("(?s).*\\n([A-Z0-9]{7})=Gleich\\|/db/ima/Asset/K-AB-123.xml\\|/db/ima/Supplier/ALPHA.xml\\|.*", "$1");
		assertEquals(issued, 7, number.length());
		assertTrue(get(contract + ".xml").contains(">" + number + "</Answer>"));
	}

	/// a mail template edited in its web form (/template/<id>/edit): the fields posted are written into the template
	@Test
	public void a_mail_template_edited_in_its_web_form() throws Exception
	{
		Managed_document template = Managed_configuration.config_by_path("evvemex/ima/template/mail/1.1/config.xml").create();
		template.turn_into(Managed_document.StateType.RICH);
		template.transform(true);
		template.assign();
		template.setChanged(true);
		assertTrue(template.store(File_line.file_line("template")));
		// The form's path is built from the template's document id, not its absolute id.
		String form = "/template/" + template.id().document_id();
		assertTrue(get(form + "/edit").contains("<form"));

		// The field names are URL-encoded XPaths such as /Template/Name. The body value is encoded
		// HTML whose ü and ß are UTF-8 percent escapes.
		call("POST", form + "/", "%2FTemplate%2FName=Geburtstag&%2FTemplate%2FSubject=Alles+Gute%2C+%7BVorname%7D"
			+ "&%2FTemplate%2FBody=%3Cp%3EHerzliche+Gr%C3%BC%C3%9Fe%3C%2Fp%3E", "application/x-www-form-urlencoded");
		// The checks read the template object held here. The posted values are expected in that
		// same object, and the edit page then shows them.
		assertEquals("Geburtstag", template.description());
		assertEquals("Alles Gute, {Vorname}", template.xpath_text("/Template/Subject"));
		assertEquals("Herzliche Grüße", template.xpath_text("/Template/Body/p"));
		assertTrue(get(form + "/edit").contains("value=\"Geburtstag\""));
	}

	/// a contract's transfer view (/transfer/<id>): a field posted there is written into the contract
	@Test
	public void a_transfer_field_posted_in_its_web_view() throws Exception
	{
		Managed_document contract = Managed_configuration.config_by_path("evvemex/ima/contract/1.1/config.xml").create();
		contract.turn_into(Managed_document.StateType.RICH);
		contract.transform(true);
		contract.assign();
		contract.setChanged(true);
		assertTrue(contract.store(File_line.file_line("transfer")));
		String view = "/transfer/" + contract.id().document_id();
		assertTrue(get(view).contains("<form"));

		// The view takes a path and a value to write. The answer must not be an internal error
		// page.
		String[] answer = call("POST", view, "path=%2FContract%2FVSNR&value=VS-4711", "application/x-www-form-urlencoded");
		assertEquals("VS-4711", contract.xpath_text("/Contract/VSNR"));
		assertFalse(answer[2], answer[2].contains("internal error"));
	}

	/// an investment note's TL200 view (/note/investment/tl200/<id>): a field posted there is written into the note, and the answer is the view again
	@Test
	public void a_tl200_field_posted_in_its_web_view() throws Exception
	{
		Managed_document note = Managed_document.create(new StringReader("<Note config=\"evvemex/ima/note/beratung/investment/1.1/config.xml\"><Titel>Beratung</Titel></Note>"));
		note.turn_into(Managed_document.StateType.RICH);
		note.transform(true);
		note.assign();
		note.setChanged(true);
		assertTrue(note.store(File_line.file_line("tl200")));

		// The post names the field by its XPath /Note/Titel. The assertion reads the new value
		// from the note object held here.
		String[] answer = call("POST", "/note/investment/tl200/" + note.id().document_id(), "path=%2FNote%2FTitel&value=TL-4711", "application/x-www-form-urlencoded");
		assertEquals("TL-4711", note.xpath_text("/Note/Titel"));
		assertFalse(answer[2], answer[2].contains("internal error"));
	}

	/// the back route of a comparison (/comparison/<class>/<id>/back) answers the level it was left on
	@Test
	public void a_comparison_page_left_by_its_back_route() throws Exception
	{
		String comparison = made(call("GET", "/comparison/kfz/new?token=makler1&context="
			+ URLEncoder.encode(customer.id().absolute_id(), StandardCharsets.UTF_8), null, null));
		get(comparison + "/edit");
		// After the edit page, the back route answers the level rating.
		assertEquals("rating", get(comparison + "/back"));
	}
}
