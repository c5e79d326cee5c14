/*
 * Loads the configuration for one kind of managed XML document and holds its fields, relations,
 * templates, triggers, formatters and print infos. Loading goes through the shared file resolver
 * and a SAX handler built around this object. Trigger, relation and formatter lookups fall back to
 * an inherited parent configuration. Two static concurrent maps cache configurations, one by
 * entity base name and one by path, so forName, config_by_path and the make factories reuse a
 * configuration instead of parsing it again. The make and create methods turn XML or an id into a
 * Managed_document of the configured implementation class, bound to this configuration. The type
 * must be set before load runs, because the file path is derived from it.
 */
package managed_data;

import com.bluecast.xml.JAXPSAXParserFactory;

import fad.lang.Types;
import fad.oldcache.Cache;
import fad.oldcache.Caches;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Meta_data_provider;
import fad.util.BeanUtil;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Files;
import fad.util.io.Streams;
import fad.xml.dom.Document;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import fusion.collect.Maps;
import fusion.lang.Assert;
import fusion.lang.Objects;
import fusion.lang.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import managed_data.print.AbstractFormatter;
import managed_data.print.Printing;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;

public class Managed_configuration implements Meta_data_provider<Managed_meta_data> {

    /**
     * Maps an entity base name to its configuration. It is filled by forName, and by load when the
     * name is not yet present and is not "Untyped". Neither place ever stores "Untyped".
     */
    private static final Map<String, Managed_configuration> entityNameToCfgMap = Maps.factory().makeConcurrentMap();

    /**
     * Maps a configuration path to its configuration. config_by_path also stores
     * EMPTY_CONFIGURATION here for an absolute path whose file is missing, so that path is not
     * probed again.
     */
    private static final Map<String, Managed_configuration> pathToCfg = Maps.factory().makeConcurrentMap();

    /**
     * getTrigger lowercases the constant's name and addTrigger lowercases its event, so
     * "pre_store" and "PRE_STORE" select the same trigger.
     */
    public enum TriggerType {
        PRE_STORE, POST_STORE,
        PRE_REMOVE, POST_REMOVE,
        PRE_INSERT, POST_INSERT, OPEN
    }

    /**
     * Pairs a stylesheet with its display title. The templates map keys it by the stylesheet's own
     * name, not by a separate one.
     */
    public static class Template {

        final Managed_stylesheet xsl;
        final String title;

        public Template(final Managed_stylesheet xsl, final String title) {
            this.xsl = xsl;
            this.title = title;
        }

        public String name() {
            return xsl.name();
        }

        public Managed_stylesheet xsl() {
            return xsl;
        }

        public String title() {
            return title;
        }
    }

    @Override
    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    /**
     * Holds the mandatory fields in the fixed order id, config, description, documentHash,
     * lastChange, type. getMetaData indexes it by that order, so the array and the switch must
     * change together. It stays null until a configuration file has been parsed.
     */
    private Managed_meta_data[] requiredFields;

    private Managed_meta_data ID_META_DATA,
            CONFIGURATION_META_DATA,
            DESCRIPTION_META_DATA,
            DOCUMENT_HASH_META_DATA,
            LAST_MODIFICATION_META_DATA,
            TYPE_META_DATA;

    @Override
    public Managed_meta_data getMetaData(String name) {
        return getMetaData(name, -1);
    }

    /**
     * A value of -1 means no save time was recorded, which save_time reports as empty.
     */
    protected long modification_anchor = -1;

    public Optional<Long> save_time() {
        return modification_anchor == -1
                ? Optional.<Long>empty()
                : Optional.of(modification_anchor);
    }

    /**
     * The index argument is not used. Once the mandatory fields exist, their six names are
     * answered from requiredFields. Any other name, or any name before loading, comes from the
     * fields map and yields null when unknown.
     */
    @Override
    public Managed_meta_data getMetaData(String field, int index) {
        if (requiredFields != null) {
            switch (field) {
                case "id":
                    return requiredFields[0];
                case "config":
                    return requiredFields[1];
                case "description":
                    return requiredFields[2];
                case "documentHash":
                    return requiredFields[3];
                case "lastChange":
                    return requiredFields[4];
                case "type":
                    return requiredFields[5];
            }
        }
        return getFields().get(field);
    }

    @Override
    public List<Managed_meta_data> getMetaDataList() {
        // Returns a snapshot copy in insertion order, so later addField calls don't show up in a
        // list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(getFields().values()));
    }

    /**
     * Iterates the live fields map in insertion order, including the mandatory fields after
     * loading.
     */
    public Iterator<Managed_meta_data> field_iterator() {
        return fields.values().iterator();
    }

    public static File workingDirectory;

    static {
        // The relative config directory is chosen by SystemUtil.IDE_MODE and resolved against the
        // process working directory.
        if (SystemUtil.IDE_MODE) {
            workingDirectory = new File("../ima/config");
        } else {
            workingDirectory = new File("config");
        }
    }

    /**
     * The default implementation class that getImplementationClass uses when none was set on the
     * configuration.
     */
    public static Class<? extends Managed_document> documentClass = Managed_document.class;

    public static final Managed_configuration EMPTY_CONFIGURATION;

    static {
        // This sentinel is built through the no-argument constructor, so it never loads a file.
        // Its fixed id "empty" gives it a stable getId, equals and hashCode. config_by_path stores
        // it for missing absolute paths and turns it back into null.
        EMPTY_CONFIGURATION = new Managed_configuration();
        EMPTY_CONFIGURATION.id = "empty";
    }

    public static final String DIALOG_NAME = "dialog";
    public static final String CHECK_NAME = "check";
    public static final String VALIDATE_NAME = "validate";
    public static final String CALCULATE_NAME = "calculate";

    private static Class<? extends Printing> idaPrintClass = Printing.class;

    /**
     * Created on first use by getEntityDescription and kept afterwards.
     */
    private MnEntityDescription dynaClass;

    private static String vendor;
    private static String appName;

    /**
     * Entity base name; null when untyped.
     */
    private String type;

    private String version;
    /**
     * Path of the configuration as resolved by the file resolver from the entity base name.
     */
    private String defaultPath;

    private File file;
    private String relativePathString;

    /**
     * The parent used for trigger, relation and formatter lookups; fields and templates are not
     * looked up through it.
     */
    private Managed_configuration inherits;
    private final Map<String, Managed_meta_data> fields = new LinkedHashMap<String, Managed_meta_data>(16);
    private final Map<String, ManagedRelationDescription> relationInfos = new LinkedHashMap<String, ManagedRelationDescription>(4);
    private final Map<String, Template> templates = Collections.synchronizedMap(new HashMap<String, Template>());
    private final HashMap<String, String> data = new HashMap<String, String>(5);
    private final List<AbstractFormatter> formatters = new ArrayList<AbstractFormatter>(5);
    protected HashSet<String> tags = new HashSet<String>();
    private final List<Printing> documents = new ArrayList<Printing>(10);
    private final Map<String, Object> properties = new HashMap<String, Object>();

    private Class<? extends Managed_document> clazz;

    /**
     * A leading slash is dropped first. For example "/Invoice" becomes "Invoice", which has no
     * slash left and is used whole. For "app/Invoice" the text from the first slash on, slash
     * included, is passed to forName.
     */
    public static Managed_configuration forName(URI uri) {
        String relative_entity_resource_path = Assert.checkNotNull(uri).getPath();
        if (relative_entity_resource_path.startsWith("/")) {
            relative_entity_resource_path = relative_entity_resource_path.substring(1);
        }
        int sep = relative_entity_resource_path.indexOf("/");
        String template_name = sep > -1
                ? relative_entity_resource_path.substring(sep)
                : relative_entity_resource_path;
        return forName(template_name);
    }

    /**
     * An unknown name is created and cached, which loads its file. "Untyped" is never created or
     * stored, so it always yields null.
     */
    public static Managed_configuration forName(String typeName) {
        Managed_configuration cfg = entityNameToCfgMap.get(typeName);
        if (cfg == null && !"Untyped".equals(typeName)) {
            cfg = new Managed_configuration(typeName);
            entityNameToCfgMap.put(typeName, cfg);
        }
        return cfg;
    }

    /**
     * Results are in the same order as the names, and any "Untyped" entry appears as null.
     */
    public static List<Managed_configuration> forNames(String... typeNames) {
        List<Managed_configuration> configurations = new ArrayList<>(typeNames.length);
        for (String typeName : typeNames) {
            configurations.add(forName(typeName));
        }
        return configurations;
    }

    /**
     * Leaves type and file unset, so no load happens; EMPTY_CONFIGURATION is built this way.
     */
    protected Managed_configuration() {

    }

    /**
     * The implementation class and type are set before load, because load derives the path from
     * the type. A simple name that starts lowercase is lowercased completely and passed to
     * StringUtil.capitalize before use as the type.
     */
    public Managed_configuration(final Class<? extends Managed_document> clazz) {
        setImplementationClass(clazz);
        String className = clazz.getSimpleName();
        if (Character.isLowerCase(className.charAt(0))) {
            className = StringUtil.capitalize(className.toLowerCase());
        }
        setType(className);
        load();
    }

    /**
     * The type is set first because load finds the file through the resolver path for that type.
     */
    public Managed_configuration(final String typeName) {
        setType(typeName);
        load();
    }

    /**
     * The file is given directly and the type is not set here.
     */
    public Managed_configuration(final File configurationFile) {
        this.file = configurationFile;
        load();
    }

    public MnEntityDescription getEntityDescription() {
        if (dynaClass == null) {
            dynaClass = new MnEntityDescription(this);
        }
        return dynaClass;
    }

    /**
     * Falls back to the configuration path on first use. equals and hashCode rely on it, so two
     * configurations with the same path are equal.
     */
    public String getId() {
        if (id == null) {
            id = getPath();
        }
        return id;
    }

    public static Managed_file_resolver file_resolver() {
        return Managed_file_resolver.getResolver();
    }

    @SuppressWarnings("CallToThreadDumpStack")
    private void load() {
        // getRelativePathString goes through getFile. For a typed configuration without a file,
        // that resolves the default path from the type first.
        final String path_to_load = getRelativePathString();
        if (Strings.isEmpty(path_to_load)) {
            return;
        }
        InputStream is = null;
        try {
            final SAXParserFactory factory = (SAXParserFactory) BeanUtil.instantiate(JAXPSAXParserFactory.class);
            final SAXParser parser = factory.newSAXParser();
            is = file_resolver().getInputStream(path_to_load);
            // The stream only serves as an existence check and is closed in finally. The parser
            // reads its own input source from the resolver.
            if (is != null) {
                parser.parse(file_resolver().inputSource(path_to_load), new Configuration_sax_handler(this));
                // The version is the second-to-last path segment: "config/v2/Invoice.xml" splits
                // into three parts and gives "v2".
                final String[] relativePathElements = StringUtil.split(getPath(), "/");
                version = relativePathElements[relativePathElements.length - 2];
                defaultPath = createDefaultPath();
                // Registers under its own path so that config_by_path and getAll find it.
                pathToCfg.put(getPath(), this);
                final String entity_base_name = entity_base_name();
                if (!entityNameToCfgMap.containsKey(entity_base_name) && !("Untyped".equals(entity_base_name))) {
                    entityNameToCfgMap.put(entity_base_name, this);
                }
                // Runs after parsing so the mandatory fields use the final entity name. They
                // replace any parsed field with the same name, and LinkedHashMap keeps that name's
                // earlier position.
                initialize_mandatory_fields(entity_base_name);
            }
        } catch (final FileNotFoundException e) {
            // Both failure paths only log and leave the configuration partly filled; the
            // constructor does not throw.
            SystemUtil.logger.severe("Document not found: " + path_to_load);
        } catch (final Exception e) {
            SystemUtil.logger.severe("Document not found: " + path_to_load);
            fad.util.Assert.debug(e);
        } finally {
            Streams.close(is);
        }
    }

    private void initialize_mandatory_fields(String entity_base_name) {
        // Each path is absolute under the entity element, for example "/Invoice/@id" for type
        // Invoice. Their index is -1, while fields added through addField are numbered by the
        // current field count.
        ID_META_DATA = createMnMetaData("id", "/".concat(entity_base_name).concat("/@id"), "id", Managed_document_id.class, -1);
        // a String, as the document serves it (its configuration's file name, also its @config)
        CONFIGURATION_META_DATA = createMnMetaData("config", "/".concat(entity_base_name).concat("/@config"), "config", String.class, -1);
        DESCRIPTION_META_DATA = createMnMetaData("description", "/".concat(entity_base_name).concat("/@description"), "Beschreibung", String.class, -1);
        DOCUMENT_HASH_META_DATA = createMnMetaData("documentHash", "/".concat(entity_base_name).concat("/@documentHash"), "documentHash", String.class, -1);
        LAST_MODIFICATION_META_DATA = createMnMetaData("lastChange", "/".concat(entity_base_name).concat("/@lastChange"), "Letzte Änderung", String.class, -1);
        TYPE_META_DATA = createMnMetaData("type", "/".concat(entity_base_name).concat("/@type"), "Typ", String.class, -1);
        requiredFields = new Managed_meta_data[]{ID_META_DATA, CONFIGURATION_META_DATA,
            DESCRIPTION_META_DATA, DOCUMENT_HASH_META_DATA, LAST_MODIFICATION_META_DATA, TYPE_META_DATA};
        for (Managed_meta_data mandatory_meta_data : requiredFields) {
            fields.put(mandatory_meta_data.getName(), mandatory_meta_data);
        }
    }

    protected void setParent(final Managed_configuration extended_configuration) {
        this.inherits = extended_configuration;
    }

    protected void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * The config attribute goes through the deprecated load(String), so it may be a path or a type
     * name. Without a configuration the document is a plain Managed_document. An IOException is
     * only logged, and null is returned.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Managed_document> E make(final File file) throws Managed_exception {
        Managed_document document = null;
        try {
            final XmlDocument xml = Xml.load(Xml.xml_input_source(file), Xml.DocumentType.JAXP_TREE);
            final Managed_configuration cfg = load(xml.attr_val("config"));
            final Managed_document_id id = Managed_document_id.get(file);
            document = cfg != null ? cfg.create(id) : new Managed_document(id);
            // The XML root is attached after creation, so the document already carries its
            // configuration and id.
            document.xml_root_element(xml);
        } catch (IOException e) {
            fad.util.Assert.debug(e);
        }
        return (E) document;
    }

    public static <E extends Managed_document> E make(final XmlDocument xml) throws Managed_exception {
        return make(xml.getRootElement());
    }

    public static final <E extends Managed_document> E make(final XML_element element) throws Managed_exception {
        return make(element, false);
    }

    public static final <E extends Managed_document> E make(final XmlDocument xml, final boolean readOnly) throws Managed_exception {
        return make(xml.getRootElement(), readOnly);
    }

    /**
     * Unlike make(File), the config attribute is treated only as a path here. An element without
     * id is refused before anything is created. A missing or unresolvable config gives a plain
     * Managed_document.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Managed_document> E make(final XML_element element, final boolean readOnly) throws Managed_exception {
        final String config = element.attr_val("config");
        final String id = element.attr_val("id");
        final Managed_configuration cfg = config_by_path(config);
        if (Strings.isEmpty(id)) {
            throw new Managed_exception("MnConfiguration.make(): documents with no id may not exist");
        }
        final Managed_document document = cfg != null
                ? cfg.create(Managed_document_id.get(id), null, cfg.getImplementationClass())
                : new Managed_document(Managed_document_id.get(id));
        document.setReadOnly(readOnly);
        document.xml_root_element(element);
        return (E) document;
    }

    public final XmlDocument loadFields(final Managed_stylesheet xsl, File file) throws XSLException, IOException {
        XmlDocument document = Tiny_document.EMPTY;
        try {
            document = Xml.load(Xml.xml_input_source(file_resolver().getInputStream(file), file.toURI().toASCIIString()), Xml.DocumentType.TINY_TREE);
        } catch (FileNotFoundException e) {
            // a missing field file is transformed as an empty document
        }
        // When a default resolver class exists, it is instantiated with the loaded source document
        // as its constructor argument and set on the transformer before the transform.
        final XSL_transformer trans = XSL_transformer.create(xsl);
        final Class<? extends Managed_xsl_uri_resolver> resolverClass = Managed_xsl_uri_resolver.getDefaultResolver();
        if (resolverClass != null) {
            trans.setURIResolver((Managed_xsl_uri_resolver) BeanUtil.instantiate(resolverClass, document));
        } else {
            fad.util.Assert.debug("Configuration_sax_handler.loadFields() doesn't found uri xsl resolver");
        }
        return trans.transform(document, Tiny_document.class);
    }

    @Deprecated
    public Managed_document_marshaller getFieldLoader(final Managed_document document) {
        return saxMarshaller(document);
    }

    /**
     * Each call builds a new marshaller bound to this configuration and the given document.
     */
    public Managed_document_marshaller saxMarshaller(final Managed_document document) {
        return new Managed_document_marshaller<Managed_document>(this, document);
    }

    public static String normalizePath(Managed_configuration cfg, String fieldPath) {
        if (fieldPath.startsWith("/*") || !fieldPath.startsWith("/")) {
            final boolean remove_leading_star_character = fieldPath.startsWith("/*");
            fieldPath = Strings.join(new String[]{"/",
                cfg.entity_base_name(), "/",
                remove_leading_star_character
                ? fieldPath.substring(3) : fieldPath});
        }
        return fieldPath;
    }

    /**
     * The instance overloads number a new field by the current field count, so indexes follow
     * insertion order. The static overloads take an explicit index.
     */
    private Managed_meta_data createMnMetaData(final String name, final String path, final String type, final Class<?> elementClass) {
        return createMnMetaData(name, path, type, elementClass, getFields().size(), false);
    }

    private Managed_meta_data createMnMetaData(final String name, final String path, final String type, final Class<?> elementClass, final boolean concatenate) {
        return createMnMetaData(name, path, type, elementClass, getFields().size(), concatenate);
    }

    private static Managed_meta_data createMnMetaData(final String name, final String path, final String type, final Class<?> elementClass, final int index) {
        return createMnMetaData(name, path, type, elementClass, index, false);
    }

    private static Managed_meta_data createMnMetaData(final String name, final String path, final String type, final Class<?> elementClass, final int index, boolean concatenate) {
        final Managed_meta_data metaData = new Managed_meta_data(name, path, type, index, concatenate);
        metaData.setElementClass(elementClass);
        return metaData;
    }

    /**
     * On a duplicate name addField returns the existing field, and a non-null element class is
     * then set on that existing field.
     */
    public Managed_meta_data addField(final String name, final String path, final String type, final Class<?> elementClass) {
        final Managed_meta_data field = addField(createMnMetaData(name, path, type, elementClass));
        if (elementClass != null) {
            field.setElementClass(elementClass);
        }
        return field;
    }

    private Collection<Managed_meta_data> getFieldList() {
        return Collections.unmodifiableCollection(getFields().values());
    }

    private final Map<String, Managed_meta_data> getFields() {
        return fields;
    }

    /**
     * The first field added under a name wins. A duplicate is logged and discarded, and the
     * existing field is returned. A path is normalized only on first insertion.
     */
    public Managed_meta_data addField(Managed_meta_data field) {
        Managed_meta_data old = fields.get(field.getName());
        if (old == null) {
            if (field.getPath() != null) {
                field.setPath(normalizePath(this, field.getPath()));
            }
            fields.put(field.getName(), old = field);
        } else
            SystemUtil.logger.severe(String.format("addField(%s) already exists (%s)", field.getName(), this));
        return old;
    }

    /**
     * Creates meta data numbered at the current field count and configured by Types from the name.
     * It is not added to the fields.
     */
    public Managed_meta_data createMetaData(String name, boolean concatenate) {
        final Managed_meta_data metaData = new Managed_meta_data(getFields().size(), concatenate);
        Types.configureMetaData(name, metaData);
        return metaData;
    }

    public String getRelativePath(String path) {
        path = Strings.stripStart(path, "/");
        final String typeLikePrefix = Strings.join(new String[]{entity_base_name(), "/"});
        if (path.charAt(0) == '*') {
            return path.substring(1);
        } else if (path.startsWith(typeLikePrefix)) {
            return path.substring(typeLikePrefix.length());
        } else {
            return path;
        }
    }

    protected void setImplementationClass(Class<? extends Managed_document> clazz) {
        this.clazz = clazz;
    }

    /**
     * The first call resolves clazz through Assert.checkNotNull, with the static documentClass as
     * second argument, and keeps the result for later calls.
     */
    public Class<? extends Managed_document> getImplementationClass() {
        if (clazz == null) {
            clazz = Assert.checkNotNull(clazz, documentClass);
            return clazz;
        } else {
            return clazz;
        }
    }

    /**
     * Uses the simple class name as it is, without the lowercase handling of the class
     * constructor.
     */
    public static <T extends Managed_document> Managed_configuration get(Class<T> documentClass) {
        return forName(documentClass.getSimpleName());
    }

    /**
     * Scans only configurations registered by path. One registered under several paths is returned
     * once per path.
     */
    public static <T extends Managed_document> List<Managed_configuration> getAll(Class<T> documentClass) {
        List<Managed_configuration> result = new ArrayList<Managed_configuration>();
        for (Managed_configuration cfg : pathToCfg.values()) {
            if (cfg.getImplementationClass().equals(documentClass)) {
                result.add(cfg);
            }
        }
        return result;
    }

    /**
     * False until a file has been set or resolved by getFile, and false when that file does not
     * exist on disk.
     */
    public boolean hasConfigFile() {
        return file != null && file.exists();
    }

    /**
     * Any forward or back slash marks a path, which load(String) uses to choose between path and
     * type lookup.
     */
    private static boolean isPath(final String type) {
        return type.contains("/") || type.contains("\\");
    }

    public static Managed_configuration load(final File confFile) {
        return config_by_path(confFile.getPath());
    }

    /**
     * Looks in the cache first. On a miss a configuration is built when the file exists or the
     * path is relative; otherwise the sentinel is stored. Null input and the sentinel both give
     * null, so callers only ever receive real configurations.
     */
    public static final Managed_configuration config_by_path(final String config_path) {
        Managed_configuration config = null;
        if (config_path != null) {
            config = pathToCfg.get(config_path);
            if (config == null) {
                final File cfg_file = new File(config_path);
                if (cfg_file.exists() || !cfg_file.isAbsolute()) {
                    pathToCfg.put(config_path, config = new Managed_configuration(cfg_file));
                } else {
                    pathToCfg.put(config_path, EMPTY_CONFIGURATION);
                }
            }
        }
        return config == EMPTY_CONFIGURATION ? null : config;
    }

    @Deprecated
    public static final Managed_configuration load(final CharSequence config) {
        // Null or empty input gives null before the String overload is tried.
        if (Strings.nullToEmpty(config).isEmpty()) {
            return null;
        } else {
            return load(config.toString());
        }
    }

    @Deprecated
    public static final Managed_configuration load(final String config) {
        if (isPath(config)) {
            return config_by_path(config);
        } else {
            return forName(config);
        }
    }

    /**
     * Maps a lowercased event name to the name of the template that runs for it.
     */
    private final Map<String, String> triggers = new HashMap<>(5);

    protected void addTrigger(final String event, final String query) {
        triggers.put(event.toLowerCase(), query);
    }

    /**
     * This configuration's own trigger wins; only a missing one is looked up in the parent chain.
     * The returned trigger wraps the template registered under the query name, which is null when
     * no such template exists.
     */
    public IDATrigger getTrigger(final TriggerType triggerType) {
        String query = triggers.get(triggerType.toString().toLowerCase());
        if (query == null && inherits != null) {
            return inherits.getTrigger(triggerType);
        } else {
            return query != null ? new IDATrigger(getTemplate(query)) : null;
        }
    }

    /**
     * A stored value must be a Boolean or the cast fails; an absent name gives the default.
     */
    private Boolean getBoolean(String name, final boolean defaultValue) {
        Object value = properties.get(name);
        if (value != null) {
            return (Boolean) value;
        } else {
            return defaultValue;
        }
    }

    private String id, caption;

    @Override
    public String toString() {
        return getRelativePathString();
    }

    /**
     * Consistent with equals, since both use getId, which may trigger path resolution on first
     * call.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Managed_configuration) {
            final Managed_configuration other = (Managed_configuration) obj;
            return this.getId().equals(other.getId());
        }
        return false;
    }

    private String getString(String name) {
        final Object value = properties.get(name);
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    /**
     * Reads the "store" property and defaults to true when it is absent.
     */
    public boolean isStoreEnabled() {
        return getBoolean("store", true);
    }

    /**
     * Every create overload funnels into the three-argument form with the implementation class.
     */
    public Managed_document create(final String id) throws Managed_exception {
        return create(Managed_document_id.get(id), null);
    }

    public <E extends Managed_document> E create(final Managed_document document) throws Managed_exception {
        return create(null, document);
    }

    public <E extends Managed_document> E create() throws Managed_exception {
        return create(null, null);
    }

    public <E extends Managed_document> E create(final Managed_document_id id) throws Managed_exception {
        return create(id, null);
    }

    @SuppressWarnings("unchecked")
    public <E extends Managed_document> E create(final Managed_document_id id, final Managed_document document) throws Managed_exception {
        return (E) create(id, document, getImplementationClass());
    }

    /**
     * A missing id is generated by createId(null). The class needs an accessible no-argument
     * constructor. Any failure, including one while setting configuration or id, is wrapped as
     * INSTANTIATION_ERROR.
     */
    @SuppressWarnings("unchecked")
    public <E extends Managed_document> E create(Managed_document_id id, final Managed_document document, final Class<E> documentClass) throws Managed_exception {
        try {
            if (id == null) {
                id = createId(null);
            }
            final Managed_document instance = documentClass.newInstance();
            instance.configuration(this);
            instance.id(id);
            return (E) Objects.cast(instance);
        } catch (Exception e) {
            throw new Managed_exception(Managed_exception.ErrorCode.INSTANTIATION_ERROR, e);
        }
    }

    /**
     * An empty string is stored as null, so hasEntityName is false and entity_base_name reports
     * "Untyped".
     */
    protected void setType(final String type) {
        this.type = "".equals(type) ? null : type;
    }

    protected void caption(String caption_) {
        this.caption = caption_;
    }

    /**
     * When a document is given, its store replaces the default context's store. Only a typed
     * configuration with a store gets a store-issued id for its entity name; otherwise a new
     * Managed_document_id is built directly. create passes null here, so it uses the context
     * store.
     */
    public Managed_document_id createId(final Managed_document document) throws Managed_exception {
        final Managed_context context = Managed_context.getDefaultContext();
        Persistent_store store = null;
        if (context != null) {
            store = context.getDefaultPersistentStore();
        }
        if (document != null) {
            store = document.persistent_store();
        }
        Managed_document_id id;
        if (hasEntityName() && store != null) {
            id = store.createId(entity_base_name());
        } else {
            id = new Managed_document_id();
        }
        return id;
    }

    /**
     * Counts the relations added through addRelation that report no foreign constraints.
     */
    protected int primaryRelationCount = 0;

    protected void addRelation(ManagedRelationDescription description) {
        if (!description.hasForeignConstraints()) {
            primaryRelationCount++;
        }
        relationInfos.put(description.getName(), description);
    }

    /**
     * Any Throwable while building the stylesheet is logged and yields null, with nothing
     * registered. The map key is xsl.name(), which may differ from the name argument.
     */
    protected Managed_stylesheet addTemplate(final String name, final String title, final File xsl) {
        try {
            final Template template_ = new Template(new Managed_stylesheet(xsl, name), title);
            templates.put(template_.name(), template_);
            return template_.xsl();
        } catch (final Throwable t) {
            fad.util.Assert.debug(t);
            return null;
        }
    }

    public Set<String> templates_names() {
        return Collections.unmodifiableSet(templates.keySet());
    }

    /**
     * Only this configuration's templates are searched; the parent is not consulted, unlike for
     * triggers.
     */
    public Managed_stylesheet getTemplate(String name) {
        final Template t = templates.get(name);
        return t != null ? t.xsl() : null;
    }

    /**
     * Falls back through the parent chain only when this configuration has no relation with that
     * name.
     */
    public ManagedRelationDescription getRelationInfo(final String name) {
        ManagedRelationDescription description = relationInfos.get(name);
        if (description == null && inherits != null) {
            description = inherits.getRelationInfo(name);
        }
        return description;
    }

    /**
     * Returns a snapshot of this configuration's own relations; the parent's relations are not
     * included.
     */
    public List<ManagedRelationDescription> getRelationInfos() {
        return Collections.unmodifiableList(new ArrayList<ManagedRelationDescription>(relationInfos.values()));
    }

    /**
     * Each relation becomes "idadocument" meta data named and captioned after the relation. It is
     * excluded from import and export, and marked as a sequence when the relation is not unique.
     */
    public List<Meta_data> getRelationInfosAsMetaData() {
        List<Meta_data> list = new ArrayList<>();
        for (ManagedRelationDescription description : getRelationInfos()) {
            final String relationName = description.getName();
            Meta_data relationField = Types.decodeMetaData("idadocument");
            relationField.setName(relationName);
            relationField.setCaption(relationName);
            relationField.exportable(false);
            relationField.importable(false);
            relationField.setSequenceTypeEnabled(!description.isUniqueEnabled());
            list.add(relationField);
        }
        return list;
    }

    /**
     * Never returns null; "Untyped" stands for an unset type.
     */
    public String entity_base_name() {
        return type != null ? type : "Untyped";
    }

    public String caption() {
        return Strings.isEmpty(caption) ? entity_base_name() : caption;
    }

    public boolean hasEntityName() {
        return type != null;
    }

    public String getVersion() {
        return version;
    }

    public File getConfigFile() {
        return file;
    }

    public String getConfigFileName() {
        return getPath();
    }

    private String getRelativePathString() {
        return getFile() != null ? Files.separatorsToUnix(getFile().getPath()) : null;
    }

    /**
     * Returns null for an untyped configuration or when no resolver is installed. Otherwise it
     * returns the resolver's path for the entity name.
     */
    protected String createDefaultPath() {
        return entity_base_name() != null
                && !entity_base_name().equalsIgnoreCase("untyped")
                && null != file_resolver()
                        ? file_resolver().getPath(entity_base_name())
                        : null;
    }

    /**
     * Cached after the first non-null result; a null result is computed again on the next call.
     */
    public String getDefaultPath() {
        return defaultPath == null ? (defaultPath = createDefaultPath()) : defaultPath;
    }

    /**
     * Builds a File from the default path on first use and keeps it, so hasConfigFile and getPath
     * see it afterwards.
     */
    public File getFile() {
        return file == null
                ? (file = new File(getDefaultPath()))
                : file;
    }

    /**
     * Returns the same string as toString, which getId also falls back to.
     */
    public String getPath() {
        return getRelativePathString();
    }

    /**
     * Returns the live print info list cast to the caller's element type, not a copy.
     */
    @SuppressWarnings("unchecked")
    public <E extends Printing> Iterable<E> getDocumentInfos() {
        return (List<E>) documents;
    }

    protected <E extends Printing> void addPrintInfo(final E printInfo) {
        documents.add(printInfo);
    }

    public AbstractFormatter[] getFormatters() {
        return null;
    }

    /**
     * Loads the data document registered under the given name, using the shared data cache.
     */
    public Document getData(String dataDocument) {
        // The data map turns the requested name into a resolver file name. Unknown names and
        // missing files give null.
        String data_document = data.get(dataDocument);
        if (data_document != null) {
            InputStream is = null;
            try {
                File docFile = file_resolver().getFile(data_document);
                if (!docFile.exists()) {
                    return null;
                }
                // The cache is keyed by absolute path, so different names that point at one file
                // share a single cached document.
                String key = docFile.getAbsolutePath();
                Cache cache = Caches.getCache("ida_data_cache");
                final Document cached = (Document) cache.getValue(key);
                if (cached != null) {
                    return cached;
                } else {
                    is = file_resolver().getInputStream(docFile);
                    final Document doc = new Document(is);
                    cache.put(key, doc);
                    return doc;
                }
            } catch (IOException e) {
                // A read failure is only logged, and the method then returns null.
                fad.util.Assert.debug(e);
            } finally {
                Streams.close(is);
            }
        }
        return null;
    }

    /**
     * Searches this configuration's formatters first in insertion order, then the parent's. A null
     * name never matches here.
     */
    public AbstractFormatter getFormatter(String name) {
        for (final AbstractFormatter formatter : formatters) {
            if (name != null && name.equals(formatter.getName())) {
                return formatter;
            }
        }
        if (inherits != null) {
            return inherits.getFormatter(name);
        }
        return null;
    }

    /**
     * An unknown name throws NullPointerException because the map lookup gives null. Mandatory
     * fields report -1.
     */
    @Override
    public int indexOfMetaData(final String attrName) {
        return getFields().get(attrName).getIndex();
    }

    /**
     * Includes the mandatory fields once the configuration is loaded.
     */
    @Override
    public int getFieldCount() {
        return getFieldList().size();
    }

    protected void addFormatter(final AbstractFormatter formatter) {
        formatters.add(formatter);
    }

    @SuppressWarnings("unchecked")
    public static <E extends Printing> Class<E> getIdaPrintClass() {
        return (Class<E>) idaPrintClass;
    }

    public static void setIdaPrintClass(Class<? extends Printing> idaPrintClass) {
        Managed_configuration.idaPrintClass = idaPrintClass;
    }

    public static String getVendor() {
        return vendor;
    }

    public static void setVendor(String vendor) {
        Managed_configuration.vendor = vendor;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        Managed_configuration.appName = appName;
    }

    public static final String FIELDS_TEMPLATE = "fields";

    /**
     * Empty until set; setting null makes it empty again.
     */
    Optional<String> path_to_exist_db_configuration = Optional.empty();

    public void path_to_exist_db_configuration(String pathToCfg) {
        path_to_exist_db_configuration = Optional.ofNullable(pathToCfg);
    }

    public Optional<String> path_to_exist_db_configuration() {
        return path_to_exist_db_configuration;
    }

    /**
     * Returns null when no template has that name.
     */
    public String title_for_template(final String name) {
        final Template t = templates.get(name);
        return t != null ? t.title() : null;
    }

    /**
     * False by default and only changed through the setter below.
     */
    private boolean history_enabled = false;

    public void history_enabled(boolean b) {
        history_enabled = b;
    }

    public boolean history_enabled() {
        return history_enabled;
    }
}
