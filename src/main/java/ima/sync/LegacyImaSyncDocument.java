/*
 * Holds a read-only set of document facts (id, configuration string, last-change time, description
 * and hash), captured once at construction. It gets them either by parsing XML into the private
 * parsedDocument or by copying them from an existing Managed_document. The XML constructors go
 * through refresh, which drives a SAX initializer to fill parsedDocument before the final fields
 * are read back from it. Every getter returns a captured value except getContent, which reads the
 * XML from the id's persistent store on each call.
 */
package ima.sync;

import java.io.StringReader;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_document_sax_initializer;
import managed_data.Managed_exception;
import managed_data.Persistent_store;

import org.xml.sax.InputSource;

import ixrerix.Xml;

/*
 * This class wraps a Managed_document_id and provides an immutable snapshot of a
 * document.
 */
@Deprecated
class LegacyImaSyncDocument {

    final private String configStr;

    final private Managed_document_id id;

    final private String description;

    /**
     * Empty unless the String-XML constructor or the Managed_document constructor finds a document
     * hash.
     */
    private CharSequence hash = "";

    final private Managed_document parsedDocument = new Managed_document(Managed_configuration.EMPTY_CONFIGURATION);

    final private long lastChange;

    /**
     * Both XML constructors parse into the shared field parsedDocument first, because every field below is read
     * back from it.
     */
    LegacyImaSyncDocument(final String xml) {
        refresh(parsedDocument, xml);

        this.id = parsedDocument.id();
        this.configStr  = parsedDocument.getConfig();
        this.lastChange = parsedDocument.lastChange();
        this.description = parsedDocument.description();
    }

    LegacyImaSyncDocument(final InputSource xml) {
        refresh(parsedDocument, xml);

        this.id = parsedDocument.id();
        this.configStr  = parsedDocument.getConfig();
        this.lastChange = parsedDocument.lastChange();
        this.description = parsedDocument.description();
    }

    /**
     * Copies the values straight from doc without parsing; any exception while reading them is
     * rethrown unchecked, so construction either fully succeeds or fails.
     */
    LegacyImaSyncDocument(Managed_document doc) {
        try {
            this.id = doc.id();
            this.configStr = doc.getConfig();
            this.lastChange = doc.lastChange();
            this.description = doc.description();

            if (doc.document_hash().isPresent()) {
                this.hash = doc.document_hash().get();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private void refresh(Managed_document document,  String xml) {
        // Wraps the string in an input source and delegates, then reads the hash that the parse
        // left on the document.
        refresh(document, Xml.xml_input_source(new StringReader(xml)));
        if (document.document_hash().isPresent()) {
            this.hash = document.document_hash().get();
        }
        
    }
    
    private void refresh(Managed_document document, InputSource xml) {

    	   try {    		
    		   // The initializer is bound to the document's current id and to TRANSIENT state,
    		   // then pointed at the target so that the parse fills that existing object; any
    		   // parse failure surfaces as a RuntimeException.
    		   Managed_document_sax_initializer<Managed_document> parser = new Managed_document_sax_initializer<Managed_document>(Managed_document.StateType.TRANSIENT, document.id());
    		   parser.target_document(document);
    		   parser.parse(xml);
    		} catch (Exception ex) {
	           throw new RuntimeException(ex);
    		}  
    }

    public String getContent() {
        // Not part of the captured values: the XML is fetched from the id's store by absolute id
        // at call time, and a store failure is rethrown unchecked.
        Persistent_store store = id.persistent_store();

        try {
			return  store.xml_string(id.absolute_id());
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
    }

    public String getType() {
        return this.getId().entity_name();
    }

	public Managed_document_id getId() {
		return this.id;
	}

	public String getDescription() {
		return this.description;
	}

	public long getLastChange() {
		return this.lastChange;
	}

	public String getHash() {
		return this.hash.toString();
	}

	public String getConfig() {
		return this.configStr;
	}
}
