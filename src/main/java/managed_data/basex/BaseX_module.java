/*
 * Persistent store module that, when run, registers the BaseX XML:DB driver with the XML:DB
 * DatabaseManager and hands itself back as the result. The constructors record a storage directory
 * and a root collection path, and pass the local cache coordinator and executor on to the base
 * store. The store operations declared by the base class are overridden here with fixed return
 * values.
 */
package managed_data.basex;

import fad.cache.impl.LocalCacheCoordinator;
import fad.module.ModuleFunction;

import java.io.File;
import java.util.concurrent.ExecutorService;

import managed_data.Fetch_request_iterator_base;
import managed_data.Fetch_request_result;
import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Persistent_store_base;

import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Database;

public class BaseX_module extends Persistent_store_base implements ModuleFunction  {

	public BaseX_module( File directory, LocalCacheCoordinator localCache, ExecutorService executor  ) throws Managed_exception  {
		// Delegates with the default root collection path "/db/ima/", so both constructors end in
		// the same field setup.
		this(  directory, "/db/ima/", localCache, executor );
	}
	public BaseX_module( File directory, String rootCollectionPath, LocalCacheCoordinator localCache, ExecutorService executor  ) throws Managed_exception  {
		// The cache coordinator and executor go to the base store first, because the super call
		// must precede the field assignments.
		super( localCache, executor );
		this.directory = directory;
		root_collection_path = rootCollectionPath;
	}

	
	// registers the BaseX XML:DB database driver
	@Override
	public Object run_module(Object input) {
        // The driver is named by a string and loaded through this class's own class loader, so the
        // BaseX XML:DB classes must be visible to that loader at run time.
        String driver = "org.basex.api.xmldb.BXDatabase";
        Database database;
        try {
          // load class
          @SuppressWarnings("deprecation")
          Class<?> clazz = getClass().getClassLoader().loadClass(driver);
          // instantiate database instance
          database = (Database) clazz.getDeclaredConstructor().newInstance();
          // register database instance
          DatabaseManager.registerDatabase(database);
        } catch(Exception exc) {
          // Any failure, whether the class is missing, instantiation or reflection fails, or
          // registration throws, is wrapped unchecked because run_module declares no checked
          // exceptions.
          throw new RuntimeException(exc);
        }
        // The input argument is ignored, and the caller gets this module back once the driver is
        // registered.
        return this;
    }
	
	
	
	@Override
	public <E> Fetch_request_result<E> execute( Managed_fetch_request<E> request ) throws Managed_exception {
		return null;
	}

	@Override
	public <E extends Managed_document> E load(Managed_document_id gid, E doc, Managed_document.StateType fetch_state) throws Managed_exception {
		return null;
	}

	@Override
	public boolean insertion_required( Managed_document_id document_id ) throws Managed_exception {
		return false;
	}

	@Override
	public int documentCount( String collection_path ) throws Managed_exception {
		return 0;
	}

	@Override
	public boolean remove_document( Managed_document mnDocument, File_line path ) throws Managed_exception {
		return false;
	}

	@Override
	public boolean remove_document( Managed_document_id gid, File_line path, boolean shallow ) throws Managed_exception {
		return false;
	}

	@Override
	public void close_module() {		
	}

	@Override
	public Fetch_request_iterator_base iterator(Managed_fetch_request<Managed_document_id> request ) throws Managed_exception {
		return null;
	}

	@Override
	public void store(Managed_document managed_document, File_line path) throws Managed_exception {
		
	}

	@Override
	public boolean refresh(Managed_document managed_document, Managed_document.StateType fetch_state) throws Managed_exception {
		return false;
	}

	@Override
	public Managed_document_id createId(String text) throws Managed_exception {
		return null;
	}
	@Override
	public String xml_string(String relativePath) throws Managed_exception {
		return null;
	}


	
	/**
	 * Both fields are set once by the constructors and never reassigned.
	 */
	private final File directory;
	private final String root_collection_path;



}
