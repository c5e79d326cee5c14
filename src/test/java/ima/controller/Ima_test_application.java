package ima.controller;

import fad.app.impl.Application;
import fad.app.impl.Application_version;
import fad.extension.INExtensionManager;
import fad.timemachine.INTimeMachine;
import fad.xml.db.IDADatabase;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import managed_data.Managed_configuration;
import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.action.Create_action;
import net.evvemex.ima.IMA_app_advisor;

import ixrerix.Xml;

/**
 * The program as ima.app.Main joins it, without the launcher and the window: the IMA advisor with the
 * application configuration (which installs the IMA file resolver), a version, the entity names of
 * application.xml's config elements, the time machine and the program's embedded eXist database
 * (IDADatabase) in a folder of the JVM as the default context. One a JVM.
 */
public final class Ima_test_application
{
	/// the entity name to configuration mapping of application.xml (IMA_app_advisor.mapEntities)
	static final String[][] ENTITIES = {
		{ "Person", "evvemex/ima/person/1.2/config.xml" }, { "Company", "evvemex/ima/company/1.1/config.xml" },
		{ "Broker", "evvemex/ima/broker/1.1/config.xml" }, { "Asset", "evvemex/ima/asset/1.1/config.xml" },
		{ "Contract", "evvemex/ima/contract/1.1/config.xml" }, { "Damage", "evvemex/ima/damage/1.1/config.xml" },
		{ "Memo", "evvemex/ima/note/1.1/config.xml" }, { "Note", "evvemex/ima/note/beratung/sparte/1.1/config.xml" },
		{ "Scoring", "evvemex/ima/note/beratung/scoring/1.1/config.xml" }, { "FollowUp", "evvemex/ima/followup/1.2/config.xml" },
		{ "Activity", "evvemex/ima/activity/1/config.xml" }, { "Document", "evvemex/ima/document/1.1/config.xml" },
		{ "Transfer", "evvemex/ima/transfer/depot/1.1/config.xml" }, { "Supplier", "evvemex/ima/supplier/1.1/config.xml" },
		{ "Product", "evvemex/ima/product/1.2/config.xml" } };

	private static XMLDB_persistent_store store;
	private static Advisor advisor;

	/// the IMA advisor as the launcher hands it its configuration, with the mounts of its on_startup
	private static final class Advisor extends IMA_app_advisor
	{
		private final ima.app.ApplicationConfiguration configuration;

		Advisor(ima.app.ApplicationConfiguration configuration)
		{
			this.configuration = configuration;
		}

		@Override
		public ima.app.ApplicationConfiguration getConfiguration()
		{
			return configuration;
		}

		private ima.fixtures.IMA_fixtures_mgr fixtures;

		/// the supplier data's manager, as the start makes it (its data are the store's)
		@Override
		public synchronized ima.fixtures.IMA_fixtures_mgr fixtures_mgr()
		{
			if ( fixtures == null )
				fixtures = new ima.fixtures.IMA_fixtures_mgr(evvemexMessageHandler(), managed_context(), getUserData().getLocalAppData(),
					getVersion().to_version(), ima.fixtures.IMA_fixtures.Branch.HEAD);
			return fixtures;
		}

		/// the user's data, the database, the sync settings
		void mount(File user_data, Managed_context context, XMLDB_persistent_store store) throws Exception
		{
			ima_virtual_file_system.mount_user_data(user_data);
			ima_virtual_file_system.mount_xml_db(context, store);
			ima_virtual_file_system.mount_ima_sync_settings(user_data);
		}

		/// the program's local app data as on_startup mounts it: the user's data and the geoscoring
		void mount_local_app_data()
		{
			ima_virtual_file_system.mount_user_data(getUserData().getLocalAppData());
			ima_virtual_file_system.mount_geoscoring(getUserData().getLocalAppData());
		}
	}

	private Ima_test_application()
	{
	}

	/// the user's data and the geoscoring at the local app data of user.home, as the program has them
	static void mount_local_app_data()
	{
		advisor.mount_local_app_data();
	}

	/// The given folder is not used: the database, the time machine and the user's data must outlive
	/// the temporary folder of each test class (test classes share them in one JVM, and a class
	/// that closes the store has it opened again from its folder), so they live in a folder of the
	/// JVM, deleted when it ends.
	public static synchronized XMLDB_persistent_store start(File ignored) throws Exception
	{
		if ( store != null )
			return store;
		// the program's actions run headless here, with no launcher and no window to hang dialogs on
		System.setProperty("java.awt.headless", "true");
		final File folder = java.nio.file.Files.createTempDirectory("ima-test-").toFile();
		// at the JVM's end: the database is shut down (test classes leave it open; eXist opens once a
		// JVM), then its folder deleted
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				if ( store != null )
					store.close();
				fad.util.io.Files.delete_directory(folder);
			}
			catch ( managed_data.Managed_exception e )
			{
				folder.deleteOnExit();
			}
			catch ( java.io.IOException e )
			{
				folder.deleteOnExit();
			}
		}));
		INExtensionManager.getInstance().load(Xml.load("<application/>", Xml.DocumentType.TINY_TREE));
		final ima.app.ApplicationConfiguration configuration = new ima.app.ApplicationConfiguration("evvemex", "ima");
		advisor = new Advisor(configuration);
		Properties version = new Properties();
		version.setProperty("application.major-version", "1");
		version.setProperty("application.minor-version", "0");
		version.setProperty("application.minor-subversion", "0");
		version.setProperty("application.minor-bugfix-version", "0");
		advisor.setVersion(new Application_version(version));
		Application.getInstance().setAdvisor(advisor);
		for ( String[] entity : ENTITIES )
			Managed_configuration.file_resolver().addEntityToPathMapping(entity[0], entity[1]);
		INTimeMachine.setRepositoryPath(new File(folder, "timemachine").getPath());
		// no partner supplier of the insurance records (else read from application.xml)
		System.setProperty("ima.insurancebase.supplier", "");
		// the database as IMA_app_advisor.initialize_database opens it, and the default context on it
		IDADatabase database = IDADatabase.instance(folder);
		database.initialize();
		store = (XMLDB_persistent_store)database.getPersistentStore();
		Managed_context context = new Managed_context(advisor.getGlobalCacheCoordinator(), Executors.newSingleThreadExecutor(), store);
		context.ps = store;
		Managed_context.setDefaultContext(context);
		advisor.mount(new File(folder, "user_data"), context, store);
		return store;
	}

	/// a record made from its parameters as cmd_create (Create_action) makes it, and stored
	static Managed_document create(Map<Object, Object> parameters) throws Exception
	{
		Managed_document document = new Create_action()
		{
			Managed_document run() throws Exception
			{
				putParameters(parameters);
				return create((Managed_document)null);
			}
		}.run();
		document.setChanged(true);
		if ( !document.store(File_line.file_line("create_action_store")) )
			throw new AssertionError("not stored: " + document.id());
		return document;
	}
}
