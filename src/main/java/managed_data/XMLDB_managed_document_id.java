/*
 * A document id for an XML:DB store whose reference id is read from the "id" attribute of the
 * stored resource's root element on first request and then cached.
 */
package managed_data;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;

public class XMLDB_managed_document_id extends Managed_document_id {
	
	WeakReference<ResourceSet> resource_set;
	long resource_set_index;
	
	XMLDB_managed_document_id(String id) throws Invalid_document_id_error {
		super(id);
		// Cleared so that reference_id reads it from the stored resource on the first call.
		reference_id = null;
	}

	@Override
	public Query_persistent_store persistent_store() {
		return (Query_persistent_store)super.persistent_store();
	}
	
	@Override
	public String reference_id() {
		if (this.reference_id == null) {
			XMLResource r = persistent_store().xml_resource(this);
			try {
				org.w3c.dom.Node node = r.getContentAsDOM();
				// For a document node the root element is used instead.
				if (node.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE && node.getOwnerDocument() != null) {
					node = node.getOwnerDocument().getDocumentElement();
				}
				else if (node instanceof Document) {
					node = ((Document) node).getDocumentElement();
				}
				// A root element without an "id" attribute fails here, and the error is wrapped in
				// RuntimeException.
				this.reference_id = node.getAttributes().getNamedItem("id").getNodeValue();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return this.reference_id;
	}
	
}
