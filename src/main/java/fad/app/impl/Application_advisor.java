/*
 * Abstract base for an application's hooks and metadata: names, vendor, version, title, the
 * required JVM and the action-list ids. It also owns lazily created user data, properties and the
 * license manager, plus the global cache coordinator. on_startup is the central sequence: Swing
 * and system setup, storing the launcher, loading the version, registering two XML document
 * caches, then initialising user data. onPostStartup later wires the macOS menu handlers. name()
 * and getVendor() read the ApplicationConfiguration reached through the Application singleton's
 * launcher.
 */
package fad.app.impl;

import fad.app.ApplicationUser;
import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.error.Error_support;
import fad.cache.impl.CacheTypes;
import fad.cache.impl.GlobalCacheCoordinator;
import fad.cache.impl.LruCache;
import fad.cache.impl.SynchronizedFileLruCache;
import fad.cache.impl.SynchronizedUrlLruCache;
import fad.swingXt.Browser;
import fad.swingXt.INMemMonitor;
import fad.swingXt.INToolBar;
import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_hyperlink;
import fad.swingXt.Swing_repaint_manager;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.OpenUrlAction;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.plaf.osx.OSXAdapter;
import fad.swingXt.resource.IIconSource;
import fad.swingXt.resource.IImageSource;
import fad.swingXt.widget.statusbar.IStatusBar;
import fad.swingXt.widget.statusbar.WindowWaitingContainer;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.util.Version;
import fad.xml.dom.Document;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.RepaintManager;

import managed_data.Abstract_document;
import managed_data.Managed_document_id;

import net.evvemex.idif.NativeServiceManager;

import wt_kit.Web_engine;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public abstract class Application_advisor extends ApplicationServiceAccessor implements IIconSource, IImageSource
{
	public static final String ID_ADVISOR = "app_advisor";
	private Application application;

	/**
	 * Created empty in the constructor; on_startup fills it through createGlobalCaches.
	 */
	protected final GlobalCacheCoordinator globalCacheCoordinator;
	
	/*
	 * Initialisiert die erforderlichen globalCaches
	 */
	@Deprecated
	public void createGlobalCaches(GlobalCacheCoordinator coordinator) {
		// Both caches hold up to 512 documents, keyed by URL and by File.
		coordinator.addCache(CacheTypes.URL_TO_XML_DOCUMENT, create_url_to_xml_document_cache());
		coordinator.addCache(CacheTypes.FILE_2_XML_DOCUMENT, create_file_to_xml_document_cache());
	}
	
	private LruCache<File,XmlDocument> create_file_to_xml_document_cache() {
		// The loader never throws: it logs, and returns null for a missing file, an I/O error or
		// any other throwable. Only that last case is also reported through Error_support. Reading
		// goes through the overridable findResourceAsStream(File), with the file URI as the
		// source's system id.
		return new SynchronizedFileLruCache<>(512, (file) ->
		{
			try
			{
				return Xml.load(
						Xml.xml_input_source(findResourceAsStream(file), file.toURI().toASCIIString()),
						Xml.DocumentType.TINY_TREE);
			}
			catch(FileNotFoundException e)
			{
				Assert.debug("file not found error %s", file.getAbsolutePath());
			}
			catch(IOException e)
			{
				Assert.debug("io error %s", file.getAbsolutePath());
			}
			catch(Throwable e)
			{
				Assert.debug(e);
				final String msg = String.format("fatal error parsing %s", file.getAbsolutePath());
				Error_support.report(new RuntimeException(msg));
			}
			return null;
		});
	}


	private LruCache<URL, XmlDocument> create_url_to_xml_document_cache() {
		// Unlike the file loader, failures are not caught here; the configuration's URL stream
		// wraps them in RuntimeException. The loader also needs getConfiguration, so the launcher
		// must exist.
		return new SynchronizedUrlLruCache<>(512,
				(url) -> Xml.load(
						Xml.xml_input_source(
								getConfiguration().getInputStream(url),
								url.toExternalForm()), Xml.DocumentType.TINY_TREE));
	}

	/** @return ein InputStream zum lesen des Inputs oder null wenn nicht vorhanden
	 * @throws IOException */
	protected InputStream findResourceAsStream(URL url) throws IOException {
		return url.openStream();
	}
	
	/** @return ein InputStream zum lesen des Inputs oder null wenn nicht vorhanden
	 * @throws IOException */
	protected InputStream findResourceAsStream(File file) throws IOException {
		// The default throws FileNotFoundException for a missing file; subclasses may look
		// elsewhere.
		return new FileInputStream(file);
	}

	public Application_advisor() 
	{
		this.globalCacheCoordinator = new GlobalCacheCoordinator();
	}
	
	public ApplicationConfiguration getConfiguration() {
		// TASK: bauen eines Services der fuer die Konfiguration zustaendig ist
		NativeServiceManager.getServiceManager();

		// Depends on the Application singleton and its launcher. The field set by setConfiguration
		// is not read here.
		return Application.getInstance().getLauncher().getConfiguration();
	}

	public void on_browser_main_frame_loaded(Browser browser)
	{
		
	}

	public GlobalCacheCoordinator getGlobalCacheCoordinator() {
		return globalCacheCoordinator;
	}
	
	protected ApplicationUserData createUserData()
	{
		return new ApplicationUserData(this);
	}
	
	private String vendor = "";
	
	/**
	 * Parsed by getRequiredJvmVersion each time it is asked for.
	 */
	private String requiredJvmVersionString = "1.7.0_45";
	
	private Properties properties;
	
	private String startingPageId;

	public ApplicationUserData getUserData() {
		// Created on first access; on_startup calls this to force it early.
		if(userData == null)
			userData = createUserData();
		return userData;
	}
	
	private String title = "";
	private String vendorCaption = "";
	
	private String toolBarActionListId;
		
	private Application_version version;
	
	private String name = "Default-Application Name";
	
	private String menuBarActionListId;
	
	private String debugProperties = "debug.properties";
	
	private String applicationProperties = "application.properties";
	
	private ApplicationConfiguration configuration;

	private ApplicationUserData userData;

	private Application_launcher launcher;
	
	/**
	 * Verwaltet die Lizenz Daten
	 * @deprecated ersetzen durch LicenseService
	 */
	@Deprecated
	protected LicenseManager licenseManager;

	/** Liefert den Application-Name.
	 */
	public String name() {
		// Comes from the configuration, so setName has no effect on it.
		return getConfiguration().getApplicationName();
	}
	
	public boolean open(URI uri) {

		return false;
	}

	public void setConfiguration(ApplicationConfiguration appConfiguration)
	{
		this.configuration = appConfiguration;
	}
	
	@Override
	public Action_mgr getActionManager() {
		// Uses the static Action_mgr instance rather than the one the Application holds.
		return Action_mgr.getInstance();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Initializes the license manager.
	 */
	protected void initializeLicense(Application_launcher relaxation_launcher)
	{
		this.licenseManager = new LicenseManager();
	}
	
	public Version getRequiredJvmVersion() {
		return new Version(getRequiredJvmVersionString());
	}
	
	/**
	 * Liefert fuer den uebergebenen Namen das entsprechende Icon.
	 * 
	 * Implementiere ueberschreibe diese Methode um bestimmte Icons in deinem ApplicationAdvisor Messagekatalogs zu pflegen und mittels eines Enumeratorgestuetzen Aufrufs ueber den Aufruf dieser Methode zu beziehen.
	 */
	@Override
	public Icon getIcon(String name, IconSize size, IconType type) {
		return null;
	}

	@Override
	public Image getImage(String name) {
		return null;
	}

	public String getStartingPageId() {
		return startingPageId;
	}
	
	public void setStartingPageId(String startingPageId)
	{
		this.startingPageId = startingPageId;
	}
	
	@Override
	public Application getApplication()
	{
		return this.application;
	}
	
	public void setApplication(Application application)
	{
		this.application = application;
	}
	
	public Swing_action_factory getActionFactory() {
		return new Swing_action_factory(getActionManager());
	}
	
	/**
	 * Liefert den LicenseManager
	 */
	public LicenseManager getLicenseManager()
	{
		// Created on demand when initializeLicense has not run yet.
		if(this.licenseManager == null)
			this.licenseManager = new LicenseManager();
		
		return this.licenseManager;
	}
	
	public String getRequiredJvmVersionString() {
		return requiredJvmVersionString;
	}

	public void setRequiredJvmVersionString(String requiredJvmVersionString) {
		this.requiredJvmVersionString = requiredJvmVersionString;
	}
	
	public String getApplicationProperties() {
		return applicationProperties;
	}
	
	public void setApplicationProperties(String applicationProperties) {
		this.applicationProperties = applicationProperties;
	}
	
	public Properties getProperties() {
		// Loaded once. Because loadProperties assigns an empty Properties before reading, a failed
		// load leaves it empty and is not retried.
		if(properties == null) {
			loadProperties();
		}
		return properties;
	}
	
	public String getProperty(String name) {
		return getProperties().getProperty(name);
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	public ExecutorService executor_service() {
		return Application.global_execution_service();
	}
	
	protected void loadProperties() {
		this.properties = new Properties();
		
		String propertiesFile = getApplicationProperties();		
		
		// The stream is closed by try-with-resources. A null stream becomes an exception that the
		// catch below only logs.
		try (InputStream in = Configuration.getInputStream(propertiesFile))
		{
			
			if(in == null)
				throw new RuntimeException("application.properties couldn't loaded");
			
			this.properties.load(in);
		} 
		catch (Exception e)
		{ Assert.debug(e); }
	}
	
	
	public String getDebugProperties() {
		return this.debugProperties;
	}
	
	public void setDebugProperties(String debugProperties) {
		this.debugProperties = debugProperties;
	}
	
	public void preferences() throws Throwable
	{
		// Routes through the action dispatcher by command id, with no argument.
		Action_dispatcher.getInstance().execute("cmd_preferences", null);
	}
	
	public void fonds_redeploy() throws Throwable
	{
		Action_dispatcher.getInstance().execute("cmd_open_fonds_redeployment", null);
	}
	
	public void setToolBarActionListId(String id)
	{
		this.toolBarActionListId = id;
	}
	
	public void setMenuBarActionListId(String id) {
	  this.menuBarActionListId = id;
	}

	public Swing_action_list getToolBarActionList()
	{
		// No id configured means no tool bar list. The lookup uses the Application's action
		// manager.
		if(this.toolBarActionListId == null)
			return null;
		
		return getApplication().getActionManager().getActionList(this.toolBarActionListId);
	}

	protected void configure_swing_repaint_mgr() {
		// The repaint manager is replaced only on JVMs below 1.9: a running 1.8 compares below 1.9
		// and installs it, while 11 does not.
		if(SystemUtil.getRunningJvmVersion().compareTo(new Version("1.9")) < 0)
			RepaintManager.setCurrentManager(new Swing_repaint_manager());
	}
	
	public Swing_action_list getMenuBarActionList()
	{
		if(this.menuBarActionListId == null)
			return null;
		
		return getApplication().getActionManager().getActionList(this.menuBarActionListId);
	}
	
	public String getExpirationDate()
	{
		return "";
	}

	public INToolBar configureToolBar(INToolBar toolbar, java.awt.Window owner) 
	{
		return toolbar;
	}

	protected IStatusBar configureStatusBar(IStatusBar bar, Window owner) 
	{
		// Elements are added in order: the waiting container with true, a memory monitor only in
		// debug mode, the version label, then the link. The label needs a non-null version.
		WindowWaitingContainer wContainer = new WindowWaitingContainer(owner);
		bar.addElement(wContainer, true);
		
		if(Application.isDebugMode()) {
			INMemMonitor memMonitor = new INMemMonitor();		
			memMonitor.setBorder(null);
			bar.addElement(memMonitor, false);
		}
		
		bar.addElement(
				new JLabel("Version: " + this.getVersion().version_string()), 
				false);

		final OpenUrlAction action = new OpenUrlAction("http://www.acme.example");
		action.setName("Acme.example");
		bar.addElement(
				new Swing_hyperlink(action), 
				false);
		
		return bar;
	}

	protected IStatusBar createStatusBar(Window owner) {
		return new IStatusBar();
	}

	public void viewClosed(IView view) 
	{
	}

	public void viewClosing(IView view) 
	{
	}

	public void viewFocusLost(IView view) 
	{
	}

	public void viewOpened(IView view) 
	{
	}
	
	/**
	 * Wird durch das Framework getriggert wenn ein neues Fenster geoeffnet wird.
	 * Wird dieses Flag mit false zurückgegeben wird ein geöffnetes Fenster
	 * sofort wieder geschlossen.
	 * @return
	 */
	public boolean on_window_should_open(IApplicationWindow window)
	{
		return true;
	}
	
	public void on_window_opened(IApplicationWindow Application_window)
	{
		
	}
	
	public void on_window_activated(IApplicationWindow Application_window)
	{
		
	}

	public String username() {
		return null;
	}

	public boolean is_update_available() {
		return false;
	}

	public void importDefaults(boolean b) {
		
	}

	public Boolean isSyncStarted() {
		return false;
	}

	public Boolean isSyncError() {
		return false;
	}

	public boolean isSyncEnabled() {
		return false;
	}

	public void setCurrentUserName(String string) {
		
	}

	public void close() {
		// The parameterless close saves the memento.
		close(true);
	}
	
	public void close(boolean saveMemento) {

		// A failed memento save is logged and does not stop the close.
		try {
			if(saveMemento)
				getApplication().saveMemento();
		}
		catch(Exception e) {
			Assert.debug(e);
		}
	}
	

	/**
	 * Liefert eine Resource ueber den uebergebene {@link URI}
	 * @param location
	 * @return null anders als die Resource kann nicht gefunden werden
	 */
	public Object getObject(URI location) {
		return null;
	}

	/**
	 * Liefert eine Resource ueber den uebergebenen uri
	 * @param uri
	 */
	public Document getFileCache(String uri) {
		return null;
	}

	/**
	 * @return null wenn kein User aktiv ist
	 */
	public ApplicationUser getCurrentUser() {
		return null;
	}
	
	public void setCurrentUser(ApplicationUser user)
	{
		
	}
	
	/**
	 * This Method will executed when the Application will startup
	 * For Example Here you can load additional data.
	 */
	protected void initialize(Application_launcher application_launcher) {
		// Override by subclasses
	}
	
	
	public Application_launcher launcher() {
		return launcher;
	}

	/**
	 * The version of the application, loaded by the launcher from version.properties; null until
	 * one is set.
	 */
	public Application_version getVersion() {
		return version;
	}

	public void setVersion(Application_version version) {
		this.version = version;
	}

	protected void on_startup(Application_launcher launcher) {
		// Platform and Swing setup runs before the launcher is stored or anything is loaded.
		SystemUtil.configureStandardBehaviours();
		Swing.emplace_swing_system_properties();
		this.configure_swing_repaint_mgr();
		
		this.launcher = launcher;
		
		try {
			// The version is optional. A load I/O failure aborts startup before the caches and
			// user data are created.
			if(this.version != null)
				this.version.load(launcher);
		 } catch (IOException e) {
			throw new RuntimeException(e);
		}
		

		 if(Application.isDebugMode())
		 {
			SystemUtil.logEnv();
		 }
		 
		 // Cache registration goes through this overridable method, so subclasses can change which
		 // caches exist.
		 createGlobalCaches(this.globalCacheCoordinator);
		 
		 // Creating the user data here also sets the log root directory.
		 getUserData(); // implizites init von UserData
	}

	
	/**
	 * Binds a ServerSocket to the port and closes it at once; true only when the bind succeeded.
	 * Port 0 always binds to some free port.
	 */
	public static boolean available(int port) {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			return true;
		} catch (IOException e) {
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					/* should not be thrown */
				}
			}
		}

		return false;
	}
	
	public void about(final java.awt.Window owner)
	{
		AboutBox box = new AboutBox();
		box.display(owner);
	}

	/**
	 * This method will called after startUp of application was processed
	 */
	protected void onPostStartup(Application_launcher relaxation_launcher) {
		// Only on macOS with a JVM below 1.9; any reflection failure is only logged.
		if(SystemUtil.is_mac() && SystemUtil.getRunningJvmVersion().compareTo(new Version("1.9")) < 0 ) {
			try {
				// getMethod also finds the public preferences() and about(Window) a subclass inherits.
				OSXAdapter.setPreferencesHandler(this, getClass().getMethod("preferences", (Class[])null));
				OSXAdapter.setAboutHandler(this, this.getClass().getMethod("about", Window.class));
			}
			catch(Exception e)
			{ Assert.debug(e); }
		}
	}

	protected boolean on_window_should_close(IApplicationWindow Application_window) {
		return true;
	}
	
	/**
	 * Wird ausgefuehrt wenn ein Fenster geschlossen wird.
	 * 
	 * @param window
	 */
	protected void onWindowClose(IApplicationWindow window) {

	}
	
	/**
	 * Wird ausgefuehrt wenn das geschlossene Fenster bereits aus dem
	 * Fensterrachive entfernt.
	 * 
	 * Ausfuehrung nach Ausfuehrung der Methode `onWindowClose(IApplicationWindow)`
	 * 
	 * @param window
	 */
	protected void onPostWindowClose(IApplicationWindow window) {

	}
	
	
	/**
	 * Diese Methode wird ausgefuehrt sobald sich kein anderer Prozess in der Warteschlange
	 * der Oberflaeche befindet. 
	 */
	protected void on_swing_idle(Swing_frame owner) {
		
	}
	
	protected void on_application_closed() {

	}
	
	protected void on_application_should_close() {
	
	}
	
	/**
	 * The title of the windows, messages and backups: the one set, else the application's name.
	 */
	public String application_title() {
		// An empty title falls back to name(), so "" gives the configured application name and
		// "Editor" stays "Editor".
		return title.isEmpty() ? name() : title;
	}
	
	public void application_title(String title) {
		this.title = title;
	}
	
	public String getVendor() {
		// Read from the configuration, so the value given to setVendor is not returned here.
		return getConfiguration().getVendorName();
	}
	
	/**
	 * Liefert den Vendorname bzw. Firmennamen 
	 * 
	 * @return
	 */
	public String getVendorCaption() {
		return vendorCaption;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	public void setVendorCaption(String vendorCaption) {
		this.vendorCaption= vendorCaption;
	}
	
	public int getDBVersion() {
		return -1;
	}
	
	public String getDBVendorVersion() {
		return null;
	}

	public void openUi() {
			 
	}
	
	public Long getLastAccessTime(Managed_document_id uri) {
		return 0L;
	}

	public boolean menu_actions_enabled() {
		return true;
	}

	public void on_refresh(IView view) {
	}

	/**
	 * The only abstract method; subclasses must supply it, and may return null as the server
	 * advisor does.
	 */
	public abstract Web_engine embedded_web_engine();
	
	public void on_pre_transform(Abstract_document abstract_document, Map<Object, Object> data_context) {
		
	}
}
