/*
 * Stores an XML element as a managed document. The source element comes from inline content or
 * from a cache, and it gets its id from the document attribute or a newly created one. The
 * document is then loaded or created, and the nested update instructions run against a parsed copy
 * of the XML. Archive documents have their DataSource path resolved; the document is then
 * optionally transformed and stored. The result holds the document id. Nested update elements
 * reach the updates list through the connector registered in init instead of running as the child
 * instruction, and any exception is logged and yields null.
 */
package fad.xml.iil;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.IDACache;

import fusion.lang.Strings;

import ima.controller.Memo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class InsertElement extends InstructionElement {
    public InsertElement(XML_element elem, fad.markup.Mapper impl, Processor proc) {
        super(elem, impl, proc);
    }

    public void init() {
        // super.init must run first so the base result, source and dest connectors stay registered
        // next to the update connector.
        super.init();
        register_connector(MapperCollection.update.tagname(), updateConnector);
    }

    protected boolean isChildELementSupported(InstructionElement node) {
        // Update children are kept out of the base child-first pass because doExecute runs them
        // itself, after the document has been inserted.
        return !(node instanceof UpdateElement);
    }

    public Object instantiate() {
        setContentNode(node());
        String strValue = attr_val("transform");
        // transform stays true unless the attribute is non-empty; then any value other than true
        // (ignoring case) turns it off.
        if (!strValue.isEmpty()) transform_enabled = Boolean.parseBoolean(strValue);
        return this;
    }

    /**
     * Filled by updateConnector in connection order and run in that order by doExecute.
     */
    private final List<UpdateElement> updates = new ArrayList<UpdateElement>();

    public void addUpdateTask(UpdateElement update) {
        updates.add(update);
    }

    private static final Connector updateConnector = new Connector() {
        public void connect(Node dest, Node update) {
            InsertElement insert = (InsertElement) dest.object();
            UpdateElement updateNode = (UpdateElement) update.object();
            insert.addUpdateTask(updateNode);

        }
    };

    /**
     * With no source attribute, the single non-iil child of the content node is copied; zero or
     * several such children give null. A value such as cache:orders looks up orders by name, then
     * falls back to the task-result cache under the body's id plus a dash plus the name, e.g.
     * job1-orders. Only the part after the first colon is used, and any other source value gives
     * null.
     */
    protected XML_element getSource(XmlDocument document) {
        String source_attr = attr_val("source");
        if (source_attr.isEmpty()) {
            List nodes = getContentNode().xpath("./*[not(starts-with(name(), 'iil:'))]");
            if (nodes.size() == 1) {
                return (XML_element) ((XML_node) nodes.get(0)).copy();
            }
        }
        else if (source_attr.startsWith("cache:")) {
            String[] parts = StringUtil.split(source_attr, ":");
            String key = parts[1];
            XmlDocument data = (XmlDocument) IDACache.getDataByName(key);
            if (data == null) {
                String id = document.attr_val("id");
                key = StringUtil.join(new String[] { id, "-", key });
                data = (XmlDocument) IDACache.getTaskResultCache(document).getValue(key);
            }
            return (data != null) ? data.getRootElement() : null;
        }
        return null;
    }

    protected boolean isDirect() {
        return "direct".equals(attr_val("store"));
    }

    private boolean transform_enabled = true;

    protected XmlDocument doExecute(InstructionElement current_node, Object o, XmlDocument xml_body) {
        Managed_context ctx = Managed_context.getDefaultContext();
        String docId = attr_val("document");
        try {
            Managed_configuration config = null;
            // A null source fails at its first use below and ends in the catch, so the insert
            // returns null.
            XML_element source = getSource(xml_body);
            // A document attribute overrides the source's own id. Otherwise a new id is created in
            // the default persistent store for the entity of the config named by the source's
            // config attribute.
            if (!Strings.isEmpty(docId)) {
                source.attr_val("id", docId);
            }
            else {
                config = Managed_configuration.config_by_path(source.attr_val("config"));
                docId = ctx.getDefaultPersistentStore().createId(config.entity_base_name()).absolute_id();
                source.attr_val("id", docId);
            }
            Managed_document_id id = new Managed_document_id(source.attr_val("id"));
            // The config is only looked up here when the document attribute supplied the id.
            if (config == null) config = Managed_configuration.config_by_path(source.attr_val("config"));

            Managed_document shell = config.create(id);
            // An existing document is loaded in rich state into a shell made from the config, and
            // when the store has none a new document is created.
            Managed_document doc = id.persistent_store().load(id, shell, Managed_document.StateType.RICH);
            if (doc == null) doc = id.persistent_store().create(id, config, null);

            doc.xml_root_element(source);
            doc.setChanged(true);

            XML_element child = doc.xml_root_element();
            String xml = child.serialize(true);
            // For Memo documents, the serialized Comment element is spliced back into the text
            // with newlines turned into <br/>, replacing the span from the first <Comment> to the
            // first </Comment>.
            if (doc instanceof Memo) {
                XML_element comment_elem = child.xpath_elem("Comment");
                if (comment_elem != null && !comment_elem.text().isBlank()) {
                    String comment = child.xpath_elem("Comment").serialize().replaceAll("\\n", "<br/>");
                    xml = xml.substring(0, xml.indexOf("<Comment>")).concat(comment).concat(xml.substring(xml.indexOf("</Comment>") + "</Comment>".length()));
                }
            }
            // Updates work on a separate tree parsed from the serialized XML with the request body
            // as input; their changes reach the document when that tree's root is set as its root
            // below.
            XmlDocument inserted_document = Xml.load(xml, Xml.DocumentType.JAXP_TREE);
            for (UpdateElement update : updates) {
                update.setContextDocument(inserted_document);
                update.execute(xml_body);
            }
            if (doc instanceof Archive_document) {
                Archive_document file = ((Archive_document) doc);
                // When the archive file is missing, the Dateipfad path (backslashes turned into
                // slashes) is tried as given and then relative to the folder of the body's
                // DataSource. After that, a file in the same folder with the same base name and
                // any extension is accepted; e.g. scans/a.pdf can match scans/a.tif. If nothing is
                // found, the insert returns null without storing.
                if (!file.file_exists()) {
                    String path = file.get("Dateipfad").toString().replace("\\", "/");
                    File file2 = new File(path);
                    if (!file2.exists()) {
                        String dataSource = xml_body.xpath_text("/*/DataSource");
                        // Keeps the DataSource text up to and including its last slash; with no
                        // slash, lastIndexOf gives -1 and the prefix is empty.
                        dataSource = dataSource.substring(0, dataSource.lastIndexOf('/') + 1);
                        file2 = new File(dataSource + path);
                    }
                    String filePrefix = path.substring(path.lastIndexOf('/')+1);

                    if (!file2.exists() && file2.getParentFile() != null && file2.getParentFile().exists() && file2.getParentFile().isDirectory()) {
                        if (filePrefix.contains(".")) {
                            filePrefix = filePrefix.substring(0, filePrefix.lastIndexOf('.'));
                        }
                        for (File fileTest : Objects.requireNonNull(file2.getParentFile().listFiles())) {
                            if (fileTest.getName().contains(".") && (filePrefix.equals(fileTest.getName().substring(0, fileTest.getName().lastIndexOf('.'))))) {
                                file2 = fileTest;
                                break;
                            }
                        }
                    }
                    if (file2.exists() && file2.isFile()) {
                        inserted_document.xpath_elem("/*/DataSource").setText(file2.getAbsolutePath());
                    } else {
                        return null;
                    }
                } 
            }
            doc.xml_root_element(inserted_document.getRootElement());
            // Archive documents are always transformed, whatever the transform attribute says.
            if (transform_enabled || doc instanceof Archive_document) {
                doc.setChanged(true);
                doc.transform();
            }
            File_line descr = File_line.file_line(xml_body.attr_val("description"));
            doc.store(descr);

            // After storing, the XML is kept in the time machine and the document is deregistered
            // from the default context.
            Managed_context.store_xml_string_in_timemachine(doc.id().toString(), doc.toXml());
            Managed_context.getDefaultContext().deregister(doc.id());

            Map<String, String> info = new HashMap<String, String>(2);
            info.put("id", doc.getId());
            // For example, id 42 gives a result document of the form <result><id>42</id></result>.
            return createResult(info);
        } catch (Exception ex) {
            Assert.debug(ex);
            return null;
        }
    }
}
