/*
 * Presents XML nodes as table rows. Each row is an XmlRecord wrapping one node matched by the row
 * XPath, and its id is the text of the id XPath evaluated on that node. The constructors install
 * an XmlDataLoader, reading either the Managed_document or a URI. That loader builds records
 * through createRecord(int, XML_node) and publishes them with setDomainData, which also notifies
 * listeners. getValueAt resolves a column name to its Meta_data, and XmlRecord.getValue then reads
 * the value from the managed document named by the record's id if one exists, otherwise from the
 * wrapped node with a per-record cache.
 */
package net.evvemex.ida.gui.data;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.String_id;
import fad.util.Assert;
import fad.util.Throwables;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

import org.xml.sax.SAXException;

import ixrerix.XML_node;

public class XmlDataModel extends Data_model_base {

    private final String xpathForRows;
    private final String xPathForId;
    private final String id;
    private final Managed_document mnDocument;
    private List<XmlRecord> domainData;

    public XmlDataModel(Managed_document mnDocument, String xpathForRows, String xPathForId) {
        this.xpathForRows = xpathForRows;
        this.xPathForId = xPathForId;
        this.mnDocument = mnDocument;
        // A document-backed model takes the document's id as its own.
        this.id = mnDocument.getId();
        loader(new XmlDataLoader(mnDocument));
    }

    public XmlDataModel(Managed_document mnDocument, URI uri, String xpathForRows, String xPathForId) {
        this.xpathForRows = xpathForRows;
        this.xPathForId = xPathForId;
        // Here the model id is the URI text. The document is kept, but the loader reads from the
        // URI.
        this.id = uri.toASCIIString();
        this.mnDocument = mnDocument;
        loader(new XmlDataLoader(uri));
    }

    @Override
    public Object getValueAt(String name, int rowIndex) {
        Data_model.Record rec = getRecord(rowIndex);
        // A row index with no record yields null rather than an error.
        if (rec == null) {
            return null;
        }
        Meta_data metadata = getMetaData(name);
        return rec.getValue(metadata);
    }

    public String getXpathForRows() {
        return xpathForRows;
    }

    @Override
    public Data_model.Record createRecord(int rowIndex) {
        // Requires setDomainData to have run, since domainData is dereferenced. An index past the
        // end yields null.
        return (rowIndex < domainData.size()) ? domainData.get(rowIndex) : null;
    }

    protected XmlRecord createRecord(int rowIndex, XML_node wrapper) {
        return new XmlRecord(rowIndex, wrapper);
    }

    @Override
    public int getRecordCount() {
        // Before the first load the model reports zero rows.
        return (domainData != null) ? domainData.size() : 0;
    }

    @Override
    public Object getDomainData() {
        return domainData;
    }

    @Override
    public Data_model_loader create_loader() {
        // The loader is installed by the constructors through loader(...), not created here.
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    protected void setDomainData(List<XmlRecord> domainData) {
        this.domainData = domainData;
        // Every replacement of the row list notifies listeners, including an identical reload.
        fireDataModelChanged();
    }

    public class XmlRecord extends Data_model_base.AbstractRecord {

        private final XML_node xmlNode;
        private final ID id;
        private final Map<Meta_data, Object> cache;

        public XmlRecord(int index, XML_node node) {
            super(index);
            this.cache = new HashMap<Meta_data, Object>();
            this.xmlNode = node;
            // The id is computed once, when the record is built, using the enclosing model's id
            // XPath.
            this.id = new String_id(node.xpath_text(xPathForId));

            List mdl = getMetaDataList();
            for (int i = 0; i < mdl.size(); i++) {
                Meta_data meta_data = (Meta_data) mdl.get(i);
            }
        }

        @Override
        public Object getDomainObject() {
            ID id = getId();
            try {
                // The record id is tried as a managed document id, and only a valid one leads to
                // an existing document.
                Managed_document_id mndocId = Managed_document_id.get(id.toString());
                if (mndocId.is_valid_managed_document_id()) {
                    return Managed_document.existingDocument(mndocId);
                }
            } catch (Invalid_document_id_error e) {
            } catch (Managed_exception mnex) {
                // A managed error caused somewhere by a SAXException is treated as having no
                // document and yields null. Any other managed error is rethrown wrapped in a
                // RuntimeException.
                Optional<Throwable> optionalCause = Throwables.causal_chain(mnex).stream().filter((t) -> {
                    return t instanceof SAXException;
                }).findAny();
                if (!optionalCause.isPresent()) {
                    throw new RuntimeException(mnex);
                }
            }
            return null;
        }

        @Override
        public ID getId() {
            return this.id;
        }

        @Override
        public Object getData() {
            return xmlNode;
        }

        protected Object getValue(XML_node node, String xPath) {
            try {
                return node.xpath_text(xPath);
            } catch (Exception ex) {
                // Any XPath failure is reported for debugging and turns into a null value.
                Assert.debug(ex);
                return null;
            }
        }

        @Override
        public Object getValue(Meta_data metaData) {
            String path = metaData.getPath();
            Object val = null;
            Managed_document document = (Managed_document) getDomainObject();
            if (document != null) {
                // Values read from a live document are fetched on every call and never cached.
                val = decodeValue(document.selectSingleNode(path), metaData);
            } else if ((val = cache.get(metaData)) == null) {
                val = decodeValue(getValue(xmlNode, path), metaData);
                cache.put(metaData, val);
            }
            return val;
        }

        @Override
        public void setValue(String metaDataName, Object value) {
            // Records are read-only.
            throw new UnsupportedOperationException();
        }
    }

}
