/*
 * Sets up the IMA application as the sync adapter. The managed context is bound to the IDADatabase
 * store, and an IMA_sync is created that takes ImaSyncAdapterDocumentSource as its source. At
 * startup it builds the shared ImaSyncContext and starts the SOAP server and, when configured, the
 * HTTP server; both are stopped on close. Order matters: on_startup creates ima_sync before
 * start_servers hands it to the SOAP server, and the context must exist before the document source
 * or the actions read it through this advisor. onPostStartup then starts the sync background task.
 */
package ima.sync.adapter.app;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.Application_launcher;
import fad.messaging.IMA_msg_handler;
import fad.messaging.server.ServerConfiguration;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.action.Action_mgr;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.Resources;
import fad.xml.db.IDADatabase;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_action;
import ima.sync.IMA_sync_init_action;
import ima.sync.IMA_sync_source;
import ima.sync.adapter.soap.SyncSoapServer;
import ima.sync.ui.IMA_correction_sync_action;
import ima.sync.ui.IMA_sync_refresh_from_server_action;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import managed_data.Managed_context;
import managed_data.Managed_exception;
import managed_data.Query_persistent_store;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.ImaDeviceId;
import net.evvemex.ima.IMA_job_queue;
import net.evvemex.ima.IMA_managed_document_model;
import net.evvemex.xml.om.types.ImaConfig;

/**
 * Application advisor for the sync adapter. The license task and chromium boot are overridden with
 * empty bodies; the device id comes from the message server as the desktop program's does.
 */
public class IMA_sync_app_advisor extends IMA_app_advisor {

	private final Logger console_logger = LogUtils.console_logger(IMA_app_advisor.class.getName());

	private ImaConfig imaConfiguration;
	private IMA_job_queue jobQueue;

	private IMA_sync ima_sync;
	
	@Override
    public IMA_sync ima_sync() {
        return ima_sync;
    }

    private IMA_managed_document_model managed_document_model;
	
	private final Managed_context managed_context = Managed_context.getDefaultContext();

	/**
	 * Set in on_startup. ClearAllAction, DebugSyncAction and ImaSyncAdapterDocumentSource read it
	 * through the advisor, so it is null until that point.
	 */
	public ImaSyncContext imaSyncContext;

	public IMA_sync_app_advisor() {
		// Removes every appender from the log4j root logger.
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
		
		// Both resource paths are relative, so they resolve against the working directory the
		// process starts in.
		Resources.addResourcePath(new File("../invers-ima").getAbsolutePath());
		Resources.addResourcePath(new File("./src").getAbsolutePath());
	}
	
	@Override
	protected void start_license_task(ExecutorService executor) {
	}
	
	@Override
	protected void init_swing_actions() {
		super.init_swing_actions();

		Action_mgr amgr = this.getActionManager();
		amgr.addAction(new JdbcSyncAction());
		amgr.addAction(new ClearAllAction());
		amgr.addAction(new DebugSyncAction());
	}
	
	@Override
	protected void on_startup(Application_launcher launcher) {
		super.on_startup(launcher);
		
		// IMA Sync
	    try {
	        // A failure here only reaches Assert.debug. ima_sync then stays null, and
	        // start_servers passes that null on to the SOAP server.
	        init_ima_sync(Managed_context.getDefaultContext());
	    } catch (Exception e) {
	        Assert.debug(e);
	    }

	    try {
	        imaSyncContext = new ImaSyncContext(Managed_context.getDefaultContext(),
	                                            new File(getUserData().getLocalAppData(), "imaSync"));
	        start_servers();
	    } catch (IOException e) {
	        // An IOException from building the context or starting a server aborts startup as an
	        // unchecked exception.
	        throw new RuntimeException(e);
	    }
	}

	public static final String SOAP_SERVER_CONFIGURATION = "imaSyncSoapServerConfiguration";
	public static final String HTTP_SERVER_CONFIGURATION = "imaSyncHttpServerConfiguration";

	private SyncSoapServer soap_server;
	private ImaSyncHttpServer http_server;

	/**
	 * The SOAP server of the sync services, and the HTTP server that starts a sync on any request,
	 * each where its server configuration bean points (this machine unless set otherwise).
	 */
	private void start_servers() throws IOException {
	    ServerConfiguration soap = (ServerConfiguration) Application.getObject(SOAP_SERVER_CONFIGURATION);
	    soap_server = SyncSoapServer.ima_sync_server(soap.getHost(), soap.getPort(), imaSyncContext, ima_sync);
	    soap_server.start();

	    ServerConfiguration http = (ServerConfiguration) Application.getObject(HTTP_SERVER_CONFIGURATION);
	    // When the HTTP configuration lookup yields null, only the SOAP server runs and
	    // http_server stays null.
	    if (http != null) {
	        http_server = new ImaSyncHttpServer(http.getHost(), http.getPort());
	        http_server.start();
	    }
	}

	@Override
	protected void on_application_should_close() {
	    super.on_application_should_close();
	    // Each server is stopped only if it was created, because startup may have failed earlier.
	    if (soap_server != null) {
	        soap_server.stop();
	    }
	    if (http_server != null) {
	        http_server.stop();
	    }
	}
	
	@Override
	protected void onPostStartup(Application_launcher launcher) {
	    // Does not call the super implementation.
	    ima_sync().start_ima_sync_background_task(
                Application.single_executor_service());		
	}
	
	@Override
	protected void on_main_window_opened(IApplicationWindow main_window) {
		super.on_main_window_opened(main_window);
	}
	
	@Override
	public String getDBVendorVersion() {
		return "IBePro-DB";
	}
	
	/**
	 * The device id kept in the memento, else a new one of the message server (ImaDeviceId), for
	 * the sync of this adapter; a failure is only logged, and the sync then has no device id.
	 */
	@Override
	protected void initialize_device_id() {
		try {
			// The id goes into the static ISynchronizeManager.deviceId and the memento is saved
			// afterwards. An IOException from either step is only passed to Assert.debug.
			ISynchronizeManager.deviceId = new ImaDeviceId((IMA_msg_handler) getApplication().getBean("deviceIdMessageHandler")).toString();
			Application.getInstance().saveMemento();
		} catch (IOException e) {
			Assert.debug(e);
		}
	}
	
	@Override
    protected void configure_managed_context(Managed_context context) {
        // The IDADatabase store becomes both a registered persistent store and the context's ps.
        // The context is then made the default one, which on_startup and managed_context() read
        // back.
        Query_persistent_store store = IDADatabase.instance().getPersistentStore();
        
        context.addPersistentStores(store);
        context.ps = store;
        
        Managed_context.setDefaultContext(context);
        // The device id and the document model are set up here, once the default context is in
        // place.
        initialize_device_id();
        managed_document_model(); // initialize managed document model
    }
	
	@Override
    protected void init_ima_sync(Managed_context context) throws Managed_exception {
        // its sync records what it receives in the users' shadow storage logs
        this.ima_sync = new IMA_sync(context,
                Application.global_execution_service()
                ) {
            @Override
            public IMA_sync_source sync_source(Optional<Long> last_anchor) {
                return new ImaSyncAdapterDocumentSource(this, last_anchor);
            }
        };

        Action_mgr amgr = getActionManager();
        amgr.addAction(new IMA_sync_action(ima_sync));
        amgr.addAction(new IMA_sync_init_action(ima_sync));
        amgr.addAction(new IMA_correction_sync_action(ima_sync));
        amgr.addAction(new IMA_sync_refresh_from_server_action(ima_sync()));
    }
	
	@Override
	public IMA_managed_document_model managed_document_model() {
	    // Built on the first call, and the same instance is returned afterwards.
	    if (managed_document_model != null) {
            return managed_document_model;
        } else {
        	return managed_document_model = new IMA_managed_document_model(); 
        }
	}
	
	@Override
	public Managed_context managed_context() {
		return Managed_context.getDefaultContext();
	}
	
	@Override
	protected void boot_chromium() {
	}
	
}
