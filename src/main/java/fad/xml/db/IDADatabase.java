/*
 * Keeps one shared database handle that, on first initialize(), builds a query persistent store: a
 * BaseX store loaded as a separate module when the "ima.basex" option is enabled, otherwise an SQL
 * or XML:DB store chosen by the "ima.is-sql" system property. Callers get the handle through
 * instance(), call initialize() before using getPersistentStore() or the query helpers, and call
 * shutdown() to close the store. The initialized flag makes a repeated initialize(), or a
 * shutdown() with no store open, do nothing. The class also carries switches for logging and
 * last-write-access tracking, plus fixed XML output settings.
 */
package fad.xml.db;

import fad.app.impl.Application;
import fad.cache.impl.GlobalCacheCoordinator;
import fad.cache.impl.LocalCacheCoordinator;
import fad.util.Assert;
import fad.util.io.Files;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import managed_data.Query_persistent_store;
import managed_data.SQLDB_persistent_store;
import managed_data.XMLDB_persistent_store;

import org.xmldb.api.base.ResourceSet;

/**
 * Central access point to set up and use IMA's database API.
 */
@Deprecated
public class IDADatabase {

	/**
	 * Read once when the class loads; an absent property or any value other than "true"
	 * (case-insensitive) selects the XML:DB path.
	 */
	private static final boolean isSQL = System.getProperty("ima.is-sql") != null && System.getProperty("ima.is-sql").equalsIgnoreCase("true");
	
	public static final boolean isSQL() {
		return isSQL;
	}
	
	/**
	 * Assigned only in doInitialize(), so it is null until initialize() has run.
	 */
	protected  Query_persistent_store ps;

	private boolean initialized = false;

	
	private File dbLocation;
	/**
	 * Set by the first instance(File) call; later calls return that object whatever location they
	 * pass.
	 */
	private static IDADatabase instance = null;

	private boolean readonly = false;

	private boolean firstUse = false;

	private static final Properties defaultOutputProperties = new Properties();

	private Properties sysProperties;

	private List<String> preventLogging = new ArrayList();

	static {
		// These settings live in one static Properties object, and getProperties() hands out that
		// same object, so a change made through it is seen by every caller.
		defaultOutputProperties.setProperty(OutputKeys.INDENT, "no");
		defaultOutputProperties.setProperty(OutputKeys.ENCODING, "ISO-8859-15");
		defaultOutputProperties.setProperty("omit-xml-declaration", "no");
	}

	/**
	 * Creation time of this database in millis.
	 */
	private long creation = System.currentTimeMillis();
	
	/**
	 * Set to true once {@link #begin()} has been called.
	 */
	private boolean beginTransaction = false;

	public boolean isUpdateLWATimeEnabled() {
		return lwa;
	}
	
	private boolean lwa = true;

	/**
	 * Returns the creation time of this database in millis.
	 * 
	 * @return creation time
	 */
	public long getCreationTime() {
		return creation;
	}

	/**
	 * Updates the last write access time if LWA updates are enabled.
	 */
	public void updateLastWriteAccess() throws Exception {
		if (!isUpdateLWATimeEnabled())
			return;
		
		// lastWriteAccess is static, so this timestamp is shared by all instances.
		lastWriteAccess = System.currentTimeMillis();
	}

	public void clear() throws Exception{
		ps.clear();
	}
	
	public Query_persistent_store  getPersistentStore() {
		return ps;
	}
	
	/**
	 * Retrieves the xml document qualified name based on a query.
	 *
	 * @param query
	 * @return the document name or an empty string if not found
	 */
	public String getDocumentName( String query) {
		try {
			// XML:DB queries take literal > and < instead of the escaped entities
			if ( ps.isXMLDB())
				query = query.replaceAll("&gt;", ">").replaceAll("&lt;", "<");
			ResourceSet nodes = ps.queryResourceSet(query);
			// Only the first match is used: a query with three hits returns the id of resource 0.
			return nodes.getSize() > 0 ? nodes.getResource(0).getId() : "";
		} catch (Exception e) {
			// Query errors are logged and become an empty string, so callers cannot tell a failed
			// query from one with no hits.
			Assert.debug(e);
		}
		return "";
	}

	public File getDBLocation(){
		return dbLocation;
	}
	
	public Properties getProperties() {
		return defaultOutputProperties;
	}
	
	protected boolean doInitialize() throws Exception {
		// The local cache is keyed by the class name of the store type that isSQL selects, and it
		// is passed to the BaseX module as well.
		GlobalCacheCoordinator global_cache = Application.app_advisor().getGlobalCacheCoordinator();
		LocalCacheCoordinator local_cache = null;
		
		if ( isSQL )
			local_cache = global_cache.newCacheCoordinator( SQLDB_persistent_store.class.getName() );
		else
			local_cache = global_cache.newCacheCoordinator( XMLDB_persistent_store.class.getName() );
		
		if ( Application.enabled( "ima.basex", false ) ) {
			// This path is relative to the process working directory.
			File DIR = new File( "../fad/lib/basex_9_4_2" );
			Collection file_list = Files.listFiles( DIR );
		
			fad.module.Module basex_module = new fad.module.Module((File [])file_list.toArray(new File[1]));
		
			basex_module.systemPackages.add("managed_data.");
			basex_module.systemPackages.add("com.bluecast.");
			basex_module.systemPackages.add("org.apache.xerces.");
			basex_module.systemPackages.add("net.sf.saxon.");
			basex_module.systemPackages.add("ixrerix.");
			basex_module.systemPackages.add("org.apache.");
		
			basex_module.initModuleFunction( "managed_data.basex.BaseX_module", getLocation(), local_cache, Application.global_execution_service() );
		
			// If the module returns something other than a Query_persistent_store, the cast throws
			// and initialize() leaves initialized false.
			ps = (Query_persistent_store )basex_module.run_module( null );  
		
		} else { 
			if ( isSQL )
				ps = new SQLDB_persistent_store( local_cache, Application.global_execution_service() );
			else
				ps =  new XMLDB_persistent_store( getLocation(), local_cache, Application.global_execution_service() );
		}

		// Failure is reported only by exceptions, never by returning false.
		return true;
	}

	public boolean isFirstUse() {
		return firstUse;
	}

	public String getVendorVersion() {
		return (String) getSysProperties().get("product-version");
	}

	protected void checkExistence() {
		// An existing dom.dbx marks the database as already used; otherwise the location
		// directories are created and firstUse is set.
		final String location = getLocation().getAbsolutePath();
		final File dom = new File(location, "dom.dbx");
		if (dom.exists()) {
			firstUse = false;
		} else {
			dom.getParentFile().mkdirs();
			firstUse = true;
		}
	}


	private Properties getSysProperties() {
		if (this.sysProperties == null) {
			final Properties properties = new Properties();

			// A missing resource makes load fail, and any load error is rethrown as a
			// RuntimeException; the loaded result is cached, so the file is read at most once.
			try (final InputStream in = getClass().getClassLoader()
					.getResourceAsStream("org/exist/system.properties")) {
				properties.load(in);
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
			this.sysProperties = properties;
		}
		return this.sysProperties;
	}

	public void repair() {
		// Removes lock files and elements.dbx under the location, ignoring the result of each
		// delete, then removes the journal directory and only logs any error from that.
		File[] cruft = fusion.lang.Files.listFiles(
				getLocation().getAbsoluteFile(), true, new String[] { "*.lck",
						"elements.dbx" });
		for (File junk : cruft)
			junk.delete();
		try {
			Files.delete_directory(new File(getLocation(), "journal"));
		} catch (Exception e) {
			Assert.debug(e);
		}
	}

	public boolean isReadOnly() {
		return this.readonly;
	}

	public IDADatabase(File dbLocation) throws Exception {
		this(dbLocation, STANDARD_DB_VERSION);
	}

	
	public IDADatabase(File dbLocation, String version) throws Exception {
		

		this.dbLocation = dbLocation;
	}

	public static final IDADatabase instance(File dbLocation) {
		if (instance == null) {
			// A null location is rejected only on the first call and only for the XML:DB path.
			if (dbLocation == null  && !isSQL)
				throw new IllegalArgumentException(
						"IDADatabase: dbLocation not set");

			// The store lives in a subdirectory named by STANDARD_DB_VERSION, so a location of
			// /data becomes /data/2.2; a null location under SQL gives the relative path "2.2".
			File real = new File(dbLocation, STANDARD_DB_VERSION);
			try {
				instance = new IDADatabase(real);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}
	
	public static final IDADatabase instance() {
		return instance(null);
	}
	
	public void begin() {
		this.beginTransaction = true;
	}

	public File getLocation() {
		return dbLocation;
	}

	public void shutdown() throws Exception {
		if (this.initialized) {
			this.getPersistentStore().close();
			this.initialized = false;
		}
	}

	public void initialize() throws Exception {
		if (this.initialized) return;

		this.checkExistence();

		// If doInitialize() throws, initialized stays false and a later call tries again.
		this.initialized = doInitialize();

	}
	
	/**
	 * Indicates whether the given resource (or document) should be logged or not.
	 */
	public boolean isLoggingEnabled(String resource) {
		// The resource test is a substring match for "ima/Log" and "configuration.xml", but an
		// exact match against preventLogging.
		if (!loggingEnabled
				|| resource == null
				|| !Application.app_advisor().isSyncEnabled()
				|| resource.contains("ima/Log") 
				|| resource.contains("configuration.xml")
				|| preventLogging.contains(resource))
		return false;
		return true;
	}
	
	/**
	 * Global switch for logging.
	 */
	public boolean loggingEnabled = true;


	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	public static final int STANDARD_VERSION = 20;
	public static final String STANDARD_DB_VERSION = "2.2";
	

	public static final String DATABASE_STORE_PROPERTY = "__ida_database_store__";
	
	public static final String LWA_ENABLED_PROPERTY = "__ida_lwa_enabled__";
	
	public static final String LOGGING_ENABLED_PROPERTY = "__ida_log_enabled__";
	
	
	/**
	 * Time of the last write access to the DB in millis.
	 */
	public static long lastWriteAccess = -1;
}
