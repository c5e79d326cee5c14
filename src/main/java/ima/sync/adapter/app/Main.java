/*
 * Starts the ima sync application headless and supplies an in-memory persistent store. main turns
 * off the display, builds the application configuration, wraps the system properties as defaults,
 * and hands both to launch, which builds and runs the launcher with this instance.
 * createAppAdvisor supplies an IMA_sync_app_advisor carrying a version. DummyPersistentStore keeps
 * documents as XML strings in a map; load, store and removal use that map, while fetch, iteration,
 * counts and access statistics answer with null, zero or false.
 */
package ima.sync.adapter.app;

import fad.app.impl.ApplicationConfiguration;
import fad.app.impl.Application_advisor;
import fad.app.impl.Application_version;
import fad.cache.api.CacheCoordinator;
import fad.swingXt.Swing;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import managed_data.Fetch_request_iterator_base;
import managed_data.Fetch_request_result;
import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Persistent_store_base;

import ixrerix.Xml;

public final class Main extends ima.app.Main {

  public static final String BEAN_ID_INVERS_MESSAGE_HANDLER = "inversMessageHandler";

  static {
    // Runs once when the class loads, so the Swing system properties are set before main executes.
    Swing.emplace_swing_system_properties();
  }

  /**
   * Map from document id string to serialized XML; each store with an existing key replaces the
   * earlier XML.
   */
  public static class DummyPersistentStore extends Persistent_store_base {
    private final Map<String, String> store = new HashMap<String, String>();
    
    protected DummyPersistentStore(CacheCoordinator xml_cache_coordinator, ExecutorService single_executor_service) {
      super(xml_cache_coordinator, single_executor_service);
    }

    public Managed_document_id createId(String entityName) throws Managed_exception {
      // The file name is nanoTime modulo 100000, e.g. 123456789 gives "/db/ima/Person/56789.xml",
      // so ids repeat across calls.
      return Managed_document_id.get("/db/ima/" + entityName + "/" + System.nanoTime() % 100000 + ".xml");
    }

    public <E extends Managed_document> E create(Managed_configuration start_with_configurations, Managed_document caller) throws Managed_exception {
      return start_with_configurations.create();
    }

    public <E extends Managed_document> E load(
        Managed_document_id managed_document_id,
        E young_managed_document,
        Managed_document.StateType requested_doc_state) throws Managed_exception
    {
      // Ignores young_managed_document and always rebuilds the document from the stored XML.
      return load(requested_doc_state, managed_document_id);
    }

    public long getReadAccessCount() {
      return 0;
    }

    public long getWriteAccessCount() {
      return 0;
    }

    public long modification_anchor() {
      return 0;
    }

    public <E> Fetch_request_result<E> execute(Managed_fetch_request<E> fr) throws Managed_exception {
      return null;
    }

    public Fetch_request_iterator_base iterator(Managed_fetch_request<Managed_document_id> fr) throws Managed_exception {
      return null;
    }
    
    public int documentCount(String entityName) throws Managed_exception {
      return 0;
    }

    public <E extends Managed_document> E load(
        Managed_document.StateType requested_doc_state,
        Managed_document_id managed_document_id) throws Managed_exception
    {
      String xml = store.get(managed_document_id.absolute_id());
      // An unknown id yields null rather than an exception.
      if (xml == null) return null;
      return (E) Managed_document.make(Xml.xml_input_source(xml));
    }

    public String xml_string(String managed_document_id) throws Managed_exception {
      return null;
    }

    public void store(Managed_document managed_document, File_line header) throws Managed_exception {
      // Keyed by getId(), while load and removal look up absolute_id(), so both must give the same
      // string for a stored document to be found again.
      store.put(managed_document.getId(), managed_document.toXml());
    }

    public boolean remove_document(Managed_document managed_document, File_line header) throws Managed_exception {
      return remove_document(managed_document.id(), header);
    }

    public boolean refresh(Managed_document managed_doc,
        Managed_document.StateType requested_doc_state) throws Managed_exception {
      return false;
    }

    public boolean remove_document(Managed_document_id managed_document_id,
        File_line header, boolean deep) throws Managed_exception {
      // Returns true even when no entry existed; deep is ignored.
      store.remove(managed_document_id.absolute_id());
      return true;
    }
  
    @Override
    public boolean insertion_required(Managed_document_id document_id) throws Managed_exception {
      return false;
    }
  }

  public Main (ApplicationConfiguration config) {
    super(config);
  }

  /**
   * Abstract factory method to create application specific instances.
   */
  protected Application_advisor createAppAdvisor() {
    IMA_sync_app_advisor appAdvisor = new IMA_sync_app_advisor();
    appAdvisor.setVersion(new Application_version());
    return appAdvisor;
  }

  public static void main(String[] args) {
    ApplicationConfiguration config;

    // Set before any configuration or launcher is created, so later UI code sees headless mode.
    System.setProperty("java.awt.headless", "true");

    config = new ima.app.ApplicationConfiguration("evvemex", "imaSync");
    // Lookups missing in props fall back to the system properties.
    Properties props = new Properties(System.getProperties());

    Main main = new Main(config);
    main.launch(args, config, props);
  }

  public void launch(String[] args, ApplicationConfiguration config, Properties props) {
    createLauncher(config, props, this)
      .launch();
  }
}
