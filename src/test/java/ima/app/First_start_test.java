package ima.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.app.IPageDescriptor;
import fad.app.impl.Application;
import fad.app.impl.Application_launcher;
import fad.app.page.SingleViewPageDescriptor;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_error;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;

import ima.controller.IMA_sync_preferences;
import ima.stub.message_server.Message_server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;

import managed_data.File_line;
import managed_data.Managed_context;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.ImaDeviceId;
import net.evvemex.update.Update_manager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first start of the program, headless as far as the code allows: Application_launcher with the
 * shipped application.xml, IMA_app_advisor's start (database, device id, actions) against the message
 * server stand-in on the loopback address, set by the appxt setting of application.xml.
 */
public class First_start_test
{
	/** Registered by the advisor when the main window opens (IMA_app_advisor.init_ima_sync): no window here. */
	private static final List<String> MAIN_WINDOW_COMMANDS = List.of("cmd_ima_sync");

	private static Message_server server;
	private static File home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = Files.createTempDirectory("ima-first-start").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		server = new Message_server(new File(home, "message-server"));
		server.start(0);

		Properties properties = new Properties();
		properties.putAll(System.getProperties());
		properties.setProperty("appxt.messageServer.destinationURL",
			"http://127.0.0.1:" + server.port() + Message_server.PATH);

		ApplicationConfiguration configuration = new ApplicationConfiguration("evvemex", "ima");
		new Application_launcher(configuration, properties, new Main(configuration)).launch();
	}

	@AfterClass
	public static void stop()
	{
		if (server != null)
			server.stop();
	}

	/** The beans of application.xml, the menu bar of actions.xml with a registered action for each entry, the first page. */
	@Test
	public void starts_with_beans_actions_and_first_page() throws Exception
	{
		IMA_app_advisor advisor = Application.app_advisor();
		assertNotNull("advisor from application.xml", advisor);
		assertEquals("5.2.0.1", advisor.getVersion().version_string());

		IMA_msg_handler handler = (IMA_msg_handler) Application.getInstance().getBean("evvemexMessageHandler");
		assertEquals("http://127.0.0.1:" + server.port() + Message_server.PATH, handler.getDestinationURL());
		// the records the code opens through the dispatcher (an issued contract, a product's editor)
		assertTrue(Action_dispatcher.getInstance().getActionController("cmd_open").isEnabled("cmd_open"));

		// no sync set up yet: the welcome page, registered as page bean
		assertEquals("ima-sync-welcome", advisor.getStartingPageId());
		for (String page : new String[] { "ima-sync-welcome", "dashboard" })
		{
			IPageDescriptor descriptor = (IPageDescriptor) Application.getInstance().getBean(page);
			// the page shows the starting page view (the template of that name of the preferences),
			// which is its own descriptor
			assertTrue(((SingleViewPageDescriptor) descriptor).getViewDescriptor() instanceof Starting_page_view);
		}

		Swing_action_list menu_bar = Action_mgr.getInstance().getActionList("menuBar");
		assertNotNull("menu bar of actions.xml", menu_bar);
		List<String> missing = new ArrayList<>();
		List<String> commands = new ArrayList<>();
		collect_missing(menu_bar, missing, commands);
		assertTrue(commands.containsAll(List.of("cmd_import_data", "cmd_csv_import", "cmd_zip", "cmd_get_fixtures",
			"cmd_rebuild_fixtures", "cmd_updater", "cmd_set_boot_property", "cmd_show_license")));
		assertTrue("menu commands without a registered action: " + missing, missing.isEmpty());
	}

	private static void collect_missing(Swing_action_list list, List<String> missing, List<String> commands)
	{
		for (Action action : list)
		{
			if (action instanceof Swing_action_list)
				collect_missing((Swing_action_list) action, missing, commands);
			else if (action instanceof Swing_action && ((Swing_action) action).getDoCommand() != null)
			{
				String command = ((Swing_action) action).getDoCommand();
				commands.add(command);
				if (!MAIN_WINDOW_COMMANDS.contains(command)
					&& Action_mgr.getInstance().getAction(command) == null
					&& Application.getInstance().getActionMap().get(command) == null)
					missing.add(command);
			}
		}
	}

	/**
	 * The device id the start asked for is made by the server and kept by the program: another
	 * installation asking gets another one; the current version gets no update; a licence is refused.
	 */
	@Test
	public void device_id_update_and_licence_through_the_message_server() throws Exception
	{
		String device_id = ISynchronizeManager.deviceId;
		assertNotNull("device id of the start", device_id);
		assertTrue(Character.isDigit(device_id.charAt(0)));

		IMA_msg_handler handler = (IMA_msg_handler) Application.getInstance().getBean("deviceIdMessageHandler");
		Application.getInstance().getMemento().getChild("syncML", true).putString("deviceid", "");
		assertNotEquals(device_id, new ImaDeviceId(handler).toString());

		Update_manager updates = new Update_manager("ima", "ima", Application.app_advisor().getVersion().version_string(), Update_manager.DOWNLOAD_STATUS);
		assertFalse(updates.checkForUpdates());

		IMA_message request = MessagingFactory.createMessage("", "", "license");
		request.appendBodyElement("login").setValue("someone");
		try
		{
			((IMA_msg_handler) Application.getInstance().getBean("evvemexMessageHandler")).message(request);
			fail("the licence server grants no licence");
		}
		catch (IMA_msg_error refused)
		{
			// refused
		}
	}

	/**
	 * The sync is set up from the welcome page: its command runs there, the sync preferences start
	 * with their defaults, and what is stored is read back at the next load. Without a licence
	 * there is no sync token, so the sync is not activated and the welcome page stays the starting page.
	 */
	@Test
	public void sync_setup_from_the_welcome_page_is_read_back() throws Exception
	{
		assertTrue(Action_dispatcher.getInstance().getActionController("cmd_ima_sync_preferences").isEnabled("cmd_ima_sync_preferences"));

		String file = IMA_sync_preferences.managed_id().absolute_id().substring("file:".length());
		assertTrue(Files.readString(new File(file).toPath()).contains("<SyncInterval>hourly</SyncInterval>"));
		IMA_sync_preferences preferences = IMA_sync_preferences.ima_sync_preferences();
		assertEquals(3600, preferences.interval_in_seconds());
		String user = preferences.user();
		try
		{
			preferences.set_value("/*/Invedaweb/User", "makler");
			preferences.store(File_line.file_line("test"));
			Managed_context.getDefaultContext().deregister(IMA_sync_preferences.managed_id());
			preferences = IMA_sync_preferences.ima_sync_preferences();
			assertEquals("makler", preferences.user());
			assertFalse(preferences.is_activated());
			assertEquals("ima-sync-welcome", Application.app_advisor().getStartingPageId());
		}
		finally
		{
			preferences.set_value("/*/Invedaweb/User", user);
			preferences.store(File_line.file_line("test"));
		}
	}
}
