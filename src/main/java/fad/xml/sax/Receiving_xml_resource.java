package fad.xml.sax;

import fad.swingXt.Memento;
import fad.util.io.Files;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import managed_data.Managed_exception;
import managed_data.Persistent_store;
import managed_data.Query_persistent_store;
import managed_data.Receiving_hash_generator;
import managed_data.SQLDB_persistent_store;
import managed_data.XMLDB_persistent_store;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Content handler storing data into an xmldb document.
 * 
 */
public class Receiving_xml_resource extends XML_sax_event_receiver {
  /**
   * Numbering starts again at 1 for each instance, so a later run produces the same names. This is
   * what lets the memento hashes match.
   */
  private int current_document_number = 0;
  private final Persistent_store persistent_store;  
  private final String path_to_file_name;
  private Set<String> stores_filenames = new HashSet<String>();


  private final Memento memento;
  
  private XMLResource xml_resource;               // current resource to be received
  private Receiving_hash_generator hash_generator;      // generate the hash code of the xml content for space saving
  private Collection col;
  private long start;
  private String current_path_to_file_name;
  private String current_file_name;

  /**
   * @param persistent_store persistent storage
   * @param path_to_file_name to store the resource, a {@link String#format} pattern receiving the document number
   * @param memento to save space over multiple runs
   */
  public Receiving_xml_resource(Persistent_store persistent_store, String path_to_file_name, Memento memento) {
    super();    // no backends here
    this.persistent_store = persistent_store;
    this.path_to_file_name = path_to_file_name;
    this.memento = memento;
  }
 
  /**
   * Starts to store a new document into an xml resource. 
   * <p>
   * Feeds the content via the {@link XMLResource#setContentAsSAX()} method for a efficient storage in the database.
   * 
   * @post {@code col} and {@code xml_resource} set to store the current document
   * @post {@code hash_generator} set to generate the checksum of the current document
   */
  @Override
  public void startDocument() throws SAXException {
    current_document_number++;       // to generate a unique store number
    // Drops the previous document's backends, so events reach only this document's resource and
    // hash generator.
    backends.clear();                // just clears
    
    // e.g. the pattern "out/doc%d.xml" gives "out/doc3.xml" for the third document.
    current_path_to_file_name = String.format(path_to_file_name, current_document_number);
    String file_name = Files.filename(current_path_to_file_name); 
    String collection_path = current_path_to_file_name.substring(0, Files.index_of_last_separator(current_path_to_file_name));

    start = -System.currentTimeMillis();
    
    ContentHandler handler = null;      // sax receiver of the xml resource
    
    try {
      // The store must be a Query_persistent_store; otherwise the cast throws ClassCastException,
      // which is not wrapped in a SAXException.
      col = ((Query_persistent_store)persistent_store).emplace_collection_by_path(collection_path);
      xml_resource = (XMLResource)col.createResource(file_name, "XMLResource");
      handler = xml_resource.setContentAsSAX();
      
      hash_generator = new Receiving_hash_generator();      
      // The resource handler comes first, then the hash generator; both see every event in that
      // order.
      backend(new XML_sax_event_receiver(handler));
      backend(hash_generator);
      // Forwarded only after both backends are added, so both receive startDocument.
      super.startDocument();
    } catch(Managed_exception | XMLDBException me) {
      throw new SAXException(me);      
    }
  }

  public Set<String> stored_filenames() { return stores_filenames; }
  
  /**
   * End storing a new document. 
   * <p>
   * Pushes the result in the database. 
   */
  @Override
  public void endDocument() throws SAXException {
    // Ends both backends first, so the resource content is complete and the hash is final before
    // the comparison.
    super.endDocument();
    
    long generated_content_code = hash_generator.generated_content_code();
    
    Optional optional_result =  hash(current_path_to_file_name);
    // The name is recorded even when storing is skipped, so stored_filenames lists every document
    // received, not only those written.
    stores_filenames.add(current_path_to_file_name);
    if(optional_result.isPresent() && ((Long)optional_result.get()).equals(generated_content_code)) { // same file no need to store
      return;
    }
    
    try {
      // Only these two store types are written to.
      if(persistent_store instanceof XMLDB_persistent_store) 
        ((XMLDB_persistent_store)persistent_store).store_xml_resource(col, xml_resource);
      else if(persistent_store instanceof SQLDB_persistent_store)
        ((SQLDB_persistent_store)persistent_store).store_xml_resource(xml_resource.getId(), (String)xml_resource.getContent());
      
      // The hash is saved only after a successful store, so a store that failed is tried again on
      // the next run.
      hash(current_path_to_file_name, generated_content_code);        
    }
    catch(Managed_exception | XMLDBException me) {
      throw new SAXException(me);      
    }
  }
  
  /**
   * Gets document or document chunk hash value from memento store. 
   * 
   * @param path document path identifying the document for which to get the hash code 
   * @return option of document or chunk checksum
   */
  private Optional<Long> hash(String path) {
    // The key is the path's String hash code, so two paths with equal hash codes share one memento
    // entry.
    String key = String.valueOf(path.hashCode());   // hash code in document storage
    Long result = memento.getChildById("file", key, true).getLong("hash");
    // Empty when no hash has been saved for this key.
    return Optional.ofNullable(result);
  }
  
  /**
   * Set document hash value in memento store.
   * 
   * @param path document filename
   * @param checksum document checksum
   */
  private void hash(String path, long checksum) {
    String key = String.valueOf(path.hashCode());   // hash code in document storage
    memento.getChildById("file", key, true).putLong("hash", checksum);
  }
}
