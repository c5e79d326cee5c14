package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fad.extension.INExtensionManager;
import fad.token.Token;

import ima.stub.inex_service.Inex_service;

import inex.messaging.Inex_message_handler;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import managed_data.Managed_document;

import net.evvemex.ima.InexMessageHandlers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * The deep link of a record's "Frage INEX" (Open_index_deeplink_action): the getLinks request of the
 * deeplink handler of application.xml to the INEX stand-in on loopback, its answer kept as the
 * activity that Develop > Deep Link Imports lists.
 */
public class Deep_link_job_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static Inex_service inex;

	@BeforeClass
	public static void open() throws Exception
	{
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		Ima_test_application.start(tmp.newFolder("ima"));
		// the INEX stand-in with a token of the broker (as the login of the action gets it) and its answer
		File data = tmp.newFolder("inex");
		Files.writeString(new File(data, "tokens.properties").toPath(), "t-1=makler\n");
		Files.writeString(new File(data, "getLinks.xml").toPath(), "<Result xmlns:inex=\"http://inex.example\">"
			+ "<inex:Vorgangsnummer>V-2026-0001</inex:Vorgangsnummer><Vorgang><Nummer>V-2026-0001</Nummer><Links><Link>"
			+ "<ZielID>010</ZielID><Bezeichnung>Depotuebersicht</Bezeichnung><URL>http://127.0.0.1/depot</URL></Link></Links></Vorgang></Result>");
		inex = new Inex_service(data, new File(data, "no-token-server.properties"));
		inex.start(0);
		INExtensionManager.getInstance().load(Xml.load("<application><extension id=\"inexDeeplinkMessageHandler\" class=\"inex.messaging.Inex_message_handler\" cache=\"true\">"
			+ "<property name=\"destinationURL\">http://127.0.0.1:" + inex.port() + "/inex/deeplink</property></extension></application>", Xml.DocumentType.TINY_TREE));
	}

	@AfterClass
	public static void stop()
	{
		inex.stop();
	}

	@Test
	public void a_deep_link_answer_is_kept_as_its_activity() throws Exception
	{
		Inex_message_handler handler = InexMessageHandlers.create_live_deeplink_message_handler();
		handler.token_manager().configuration().setToken(new Token("t-1", new Date(System.currentTimeMillis() + 3_600_000L)));
		XmlDocument answer = handler.inex_message(handler.inex_request_message("getLinks", handler.header_string(),
			handler.get_deeplinks_request_string(Preferences.app_preferences(), null, "", "", "", "", "", null, false)));

		Activity activity = Activity.activity_for(answer.getRootElement(), true);
		assertEquals("V-2026-0001", activity.id().document_id());
		// its row in Deep Link Imports
		assertEquals("V-2026-0001", activity.description());
	}

	@Test
	public void the_activitys_request_carries_its_customer() throws Exception
	{
		Managed_document person = Ima_test_application.create(new HashMap<>(Map.of("config", "evvemex/ima/person/1.2/config.xml", "Name", "Kundin")));
		Activity activity = Activity.activity_for("V-2026-0002", true);
		activity.add_reference("Kunde", person.id().absolute_id());

		// as Activity.update_activity asks for the activity's links
		String request = InexMessageHandlers.create_live_deeplink_message_handler().get_deeplinks_request_string_by_vorgangsnummer_only(activity, "V-2026-0002");
		assertTrue(request, request.contains(">Kundin</Name></Customer>"));
	}
}
