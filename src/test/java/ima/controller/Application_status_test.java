package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.messaging.IMA_msg_handler;
import fad.swingXt.event.Default_progress_event_bus;

import ima.stub.application_service.Application_service;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_document;
import managed_data.XMLDB_persistent_store;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs "an application's status fetched" and "an application released", as Contract_ui_node's
 * cmd_contract_status and cmd_release run them (a message handler at the setting
 * net.evvemex.ima.application_service.url, Contract_context on the selected contracts), answered by
 * the application service stand-in, which keeps the applications it is asked about.
 */
public class Application_status_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Application_service service;
	private static File data;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		store = Ima_test_application.start(tmp.newFolder("ima"));
		new fad.app.impl.Application_launcher(new ima.app.ApplicationConfiguration("evvemex", "ima"), null, new java.util.Properties(), false);
		data = tmp.newFolder("application-service");
		service = new Application_service(data);
		service.start(0);
		System.setProperty("net.evvemex.ima.application_service.url", "http://127.0.0.1:" + service.port() + "/services/AntragService_1_0_0_0/");
	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( service != null )
			service.stop();
		if ( store != null )
			store.close();
	}


	/// an application of a customer; sealed as archiving it seals it (Contract.do_seal)
	private static Contract application(boolean sealed) throws Exception
	{
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("config", Record_jobs_test.PERSON);
		parameters.put("Name", "Antragsteller");
		Managed_document customer = Ima_test_application.create(parameters);
		parameters = new HashMap<>();
		parameters.put("config", Record_jobs_test.CONTRACT);
		parameters.put("parent", customer.getId());
		parameters.put("relation", "Vertraege");
		parameters.put("Status", "antrag");
		Contract contract = (Contract)Ima_test_application.create(parameters);
		if ( sealed )
		{
			// a seal names its second (Contract.createSeal): each test's application gets its own
			Thread.sleep(1000);
			contract.do_seal();
		}
		return contract;
	}

	/// the message handler and context of the two actions
	private static Contract_context context()
	{
		IMA_msg_handler handler = new IMA_msg_handler();
		handler.setDestinationURL(System.getProperty("net.evvemex.ima.application_service.url"));
		return new Contract_context(handler);
	}

	/// the progress of the action's task
	private static Default_progress_event_bus progress()
	{
		return new fad.swingXt.task.Task_base()
		{
			@Override
			protected void asyncExecution()
			{
			}
		}.progress_source_helper();
	}

	/// the status the contract keeps (its get("Zustand") is the status's caption)
	private static String kept_status(Contract contract) throws Exception
	{
		return Managed_document.load(contract.id()).xpath_val("/Contract/Zustand");
	}

	private static ArrayList<Contract> selected(Contract contract)
	{
		return new ArrayList<>(List.of(contract));
	}

	@Test
	public void the_status_is_fetched_and_an_application_in_work_is_not_released() throws Exception
	{
		Contract contract = application(true);
		context().emplace_contract_status(selected(contract), progress());
		assertEquals("unbearbeitet", kept_status(contract));

		// the insurer works on it: the service answers "bearbeitet", and the release is refused
		File kept = new File(data, "applications/" + contract.seal() + ".properties");
		Files.writeString(kept.toPath(), Files.readString(kept.toPath()).replace("status=unbearbeitet", "status=bearbeitet"));
		try
		{
			context().release_contract(selected(contract), new HashMap<>(), progress());
			fail("released while in work");
		}
		catch ( Contract_release_exception e )
		{
			assertEquals("bearbeitet", kept_status(contract));
		}
	}

	@Test
	public void an_unsealed_application_is_refused_by_the_service() throws Exception
	{
		Contract contract = application(false);
		try
		{
			context().emplace_contract_status(selected(contract), progress());
			fail("an unsealed application answered");
		}
		catch ( Contract_status_nok_exception e )
		{
			assertTrue(e.getMessage(), e.getMessage().contains("error code: 00002"));
		}
		// its release goes on without a status (Contract_context.release_contract)
		context().release_contract(selected(contract), new HashMap<>(), progress());
		assertEquals("initial", kept_status(contract));
	}

	@Test
	public void a_policed_application_is_issued_as_a_contract_with_its_number() throws Exception
	{
		Contract contract = application(true);
		context().emplace_contract_status(selected(contract), progress());
		File kept = new File(data, "applications/" + contract.seal() + ".properties");
		Files.writeString(kept.toPath(), Files.readString(kept.toPath()).replace("status=unbearbeitet", "status=policiert\npolice=2027-01-01\nvsnr=KV-4711"));
		context().emplace_contract_status(selected(contract), progress());
		Contract issued = (Contract)Managed_document.load(contract.id().absolute_id().replace(".xml", "-v.xml"));
		assertEquals("vertrag", issued.xpath_val("/Contract/Status"));
		assertEquals("KV-4711", issued.xpath_val("/Contract/VSNR"));
	}

	/// "Vertrag erstellen" on applications with a product whose status issued them: each opens its own
	/// contract, which keeps the insurer's number and business of the status
	@Test
	public void a_policed_application_with_a_product_is_issued_again_as_its_own_contract() throws Exception
	{
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("config", "evvemex/ima/product/1.2/config.xml");
		parameters.put("Name", "Hausrat");
		Managed_document product = Ima_test_application.create(parameters);
		List<Contract> applications = new ArrayList<>();
		for ( String vsnr : new String[] { "HR-1", "HR-2" } )
		{
			Contract contract = application(true);
			contract.add_reference("Produkt", product.getId());
			contract.setChanged(true);
			contract.store(managed_data.File_line.file_line("product"));
			context().emplace_contract_status(selected(contract), progress());
			File kept = new File(data, "applications/" + contract.seal() + ".properties");
			Files.writeString(kept.toPath(), Files.readString(kept.toPath()).replace("status=unbearbeitet", "status=policiert\npolice=2027-01-01\nvsnr=" + vsnr));
			context().emplace_contract_status(selected(contract), progress());
			applications.add(contract);
		}
		Contract issued = context().issue(selected(applications.get(1))).get(0);
		assertEquals(applications.get(1).id().absolute_id().replace(".xml", "-v.xml"), issued.id().absolute_id());
		assertEquals("HR-2", issued.xpath_val("/Contract/VSNR"));
		assertEquals("/db/ima/Supplier/INVERS.xml", issued.xpath_val("/Contract/Geschaeft"));
	}
}
