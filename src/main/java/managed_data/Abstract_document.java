/*
 * Keeps an XML tree behind a root element and wraps it with parameters, properties, per-path value
 * history and a set of transformation chains, the default one created lazily. Every query runs
 * between read_lock and read_unlock, and the methods that write to the tree run between write_lock
 * and write_unlock. The lock is static, so all documents in the process share it. set_value builds
 * missing elements or attributes along an xpath, and set_value_siblings replaces same-named
 * children with copies of given elements. The transform overloads either run the default chain or
 * apply one stylesheet to the owner document, merging parameter maps before the run.
 */
package managed_data;

import fad.util.SystemUtil;
import fad.xml.XPathTokenizer;
import fad.xml.dom.OutputResolver;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;
import fad.xml.dom.XSL_uri_resolver;
import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import fusion.lang.Assert;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.transform.Result;

import galteza.text.Strings;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Subclasses supply model_document() and may override the hooks (query_check,
 * isTransformationAllowed, the pre and post transform callbacks and transformation_required) that
 * this class calls or keeps.
 */
@SuppressWarnings({"Since15", "JavaDoc"})
public abstract class Abstract_document {
    // May hold either a document node or an element; xml_root_element() resolves a document node
    // to its root element, so read it through that method.
    protected          XML_element xml_root_element;
    // Volatile so a flag set on one thread is seen by transformation_required on another without
    // taking LOCK.
    protected volatile boolean       transform_flag;
    // Static, so one read/write lock guards the trees of every document instance, not just this
    // one.
    protected final static ReentrantReadWriteLock
            LOCK = new ReentrantReadWriteLock();
    // Per-thread count of read_lock calls that were skipped because the thread already held the
    // write lock; read_unlock spends this count before it touches the real read lock.
    private static final ThreadLocal<Integer> READ_LOCK_SKIPPED_UNDER_WRITE =
            ThreadLocal.withInitial(() -> 0);

    // Maps a node's unique xpath to the values recorded for it; created on first getHistory()
    // call.
    private              Map<String, List<String>> history;
    // Created lazily by getParameters() as a synchronized map; putParameters stores its keys as
    // strings.
    private Map<Object, Object> parameters;
    // Created on first transformation_chain() call and then reused; most chain-related accessors
    // in this class go through it.
    protected                   Managed_transformation_chain
                                defaultTransformer;
    // Membership follows the chains' equals and hashCode; iteration order, and so lookup order, is
    // unspecified.
    protected final             Set<Managed_transformation_chain>
                                transformers = new HashSet<Managed_transformation_chain>();

    protected Abstract_document() {

    }

    public boolean hasTransformationChain(final String id) {
        return getTransformationChainbyId(id) != null;
    }

    // Linear scan; if two chains share an id, which one is returned depends on HashSet iteration
    // order. Returns null when none matches.
    public Managed_transformation_chain getTransformationChainbyId(final String id) {
        for (final Managed_transformation_chain managed_transformation_chain : transformers) {
            if (managed_transformation_chain.getId().equals(id)) {
                return managed_transformation_chain;
            }
        }
        return null;
    }

    // Returns the live set, so callers see later additions.
    public Iterable<Managed_transformation_chain> getTransformationChains() {
        return transformers;
    }

    public void addTransformationChain(Managed_transformation_chain managed_transformation_chain) {
        transformers.add(managed_transformation_chain);
    }

    // The finally block runs even on the early return for a non-model document, so the new chain
    // is added to transformers in both branches and both return the same chain.
    public Managed_transformation_chain transformation_chain() {
        if (defaultTransformer == null) {
            defaultTransformer = create_default_transformation_chain();
            try {
                if (!is_model()) {
                    return defaultTransformer;
                }
            } finally {
                transformers.add(defaultTransformer);
            }
        }

        return defaultTransformer;
    }

    /**
     * creates the default transformation chain; for a model document with a model the "check" template of its
     * configuration is added.
     */
    protected Managed_transformation_chain create_default_transformation_chain() {
        final Managed_transformation_chain managed_transformation_chain = new Managed_transformation_chain(this);
        if (is_model()) {
            Managed_document managed_document = model_document();
            // A model with no model document gets a chain without the check template.
            if (managed_document == null) {
                return managed_transformation_chain;
            }
            managed_transformation_chain.addXslStylesheetToTransformationChain(
                    managed_document.configuration().getTemplate("check"));
        }

        return managed_transformation_chain;
    }

    public void clearHistory() {
        // Creates the history map first if it does not exist yet, so this never fails on a fresh
        // document.
        getHistory().clear();
    }

    private Optional<MnDocumentDebugInfo> debugInfo = Optional.empty();

    public Optional<MnDocumentDebugInfo> getDebugInfo() {
        return debugInfo;
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean isTransformationAllowed(@SuppressWarnings("unused") final Managed_stylesheet stylesheet) {
        return true;
    }

    protected void on_pre_transform( @SuppressWarnings("unused") final XmlDocument xml_document,
            @SuppressWarnings("unused") final Managed_stylesheet   controller,
            @SuppressWarnings("unused") final Map<Object, Object> parameters) {}

    @SuppressWarnings("UnusedParameters")
    protected void on_post_transform( @SuppressWarnings("unused") final XmlDocument xml_document,
            @SuppressWarnings("unused") final Managed_stylesheet   controller) {}

    protected boolean on_pre_transform( @SuppressWarnings("unused") final Managed_transformation_chain managed_transformation_chain,
                                         final Abstract_document document,
                                         @SuppressWarnings("unused") final Map<Object, Object>                               parameters,
            @SuppressWarnings("unused") final boolean                important) {
        // Debug info is only touched when the chain transforms this very document; otherwise the
        // hook is a no-op.
        if(this == document) {
            // Replaced on every run: a fresh MnDocumentDebugInfo in IDE mode, otherwise empty, so
            // earlier debug state is dropped.
            debugInfo = SystemUtil.IDE_MODE? Optional.of(new MnDocumentDebugInfo(this)) : Optional.empty();
            if(debugInfo.isPresent()) {
                debugInfo.get().onPreTransform(xml_root_element().owner_document());
            }
        }

        // Always returns true here, so the base class never vetoes a transformation.
        return true;
    }

    public boolean is_dom_modified(final int anchor) {
        // Compares the caller's int snapshot with the chain's current markup_anchor; any
        // difference counts as modified.
        return transformation_chain().markup_anchor != anchor;
    }

    public long dom_anchor() {
        return transformation_chain().markup_anchor;
    }

    protected void on_post_transform( @SuppressWarnings("unused") final Managed_transformation_chain managed_transformation_chain,
            @SuppressWarnings("unused") final Abstract_document document,
            @SuppressWarnings("unused") final Map<Object, Object> parameters) {}

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    protected void onTransform(final XmlDocument sender, final XmlDocument result, Managed_stylesheet stylesheet) {
        if(debugInfo.isPresent()) {
            this.debugInfo.get().onTransform(sender, result, stylesheet);
        }
    }

    public String getId() {
        // Null in this class; it is used as the document's system id in transform and in
        // lock-timeout messages.
        return null;
    }

    public Map<String, List<String>> getHistory() {
        if (history == null) {
            history = new HashMap<>(6);
        }
        return history;
    }

    public Map<String, String> getUserValues() {
        // Keeps only the last entry of each history list; an empty list would make get(-1) throw
        // IndexOutOfBoundsException.
        final Map<String, String> map = new HashMap<>();
        for (final String id : getHistory().keySet()) {
            final List<String> values = getHistory().get(id);
            map.put(id, values.get(values.size() - 1));
        }
        return map;
    }

    protected Xml.DocumentType getXmlDocumentType() {
        return Xml.DocumentType.JAXP_TREE;
    }

    private final Map<Object, Object> default_parameters = new HashMap<>();


    // Raw map, so keys and values of any type are copied; later transforms merge these under the
    // caller's parameters.
    public void put_default_parameters(final Map parameters) {
        this.default_parameters.putAll(parameters);
    }

    public void put_default_parameter(final Object key, Object val) {
        this.default_parameters.put(key, val);
    }

    public void remove_default_parameters(final Collection<Object> keySet) {
        for (final Object key : keySet) {
            this.default_parameters.remove(key);
        }
    }

    public Map<Object, Object> default_parameters() {
        // Read-only view; changes go through put_default_parameter(s) and
        // remove_default_parameters.
        return Collections.unmodifiableMap(this.default_parameters);
    }

    public void putParameters(Map<Object, Object> parameters) {
        if (parameters != null) {
            // Locks the caller's map while iterating, as a synchronized map needs for iteration;
            // entries with null values are skipped and keys are stored through toString().
            synchronized (parameters) {
                for (final Object key : parameters.keySet()) {
                    final Object                    paramVal = parameters.get(key);
                    if (paramVal == null) {
                        continue;
                    }
                    getParameters()
                            .put(key.toString(),
                                 paramVal);
                }
            }
        }
    }

    public Map<Object, Object> getParameters() {
        if (parameters == null) {
            // Synchronized because parameters can be written and read from different threads.
            parameters = Collections.synchronizedMap(new HashMap<>());
        }
        return parameters;
    }

    public XML_element xml_root_element() {
        XML_element result = null;
        if (xml_root_element != null) {
            // Example: if the field holds a document node, the root element is returned instead of
            // the node itself.
            if (xml_root_element.is_document()) {
                result = xml_root_element.getRootElement();
            } else {
                result = xml_root_element;
            }
        }

        return result;
    }

    public boolean hasXmlRootElement() {
        return xml_root_element() != null;
    }


    public void replace_root_element(final XML_element xml_root_element) {
        // Unlike the setter below, this does no null check or sameness test and may store a
        // document node.
        this.xml_root_element = xml_root_element;
    }

    public boolean xml_root_element(final XML_element xml_root_element) {
        Assert.checkNotNull(xml_root_element);
        // Compared against the resolved root, so passing the current root returns false and
        // changes nothing.
        if (xml_root_element.isSame(xml_root_element())) {
            return false;
        }
        this.xml_root_element = xml_root_element;

        return true;
    }

    public void putParameter(final String parameterName, final Object parameterValue) {
        getParameters().put(parameterName, parameterValue);
    }

    public Optional<XML_node> set_value(final String xpath, final String value) {
        // Starts from the resolved root element; a null root leads to a NullPointerException
        // inside the write lock, which is still released.
        return set_value(xml_root_element(), xpath, value);
    }

    /**
     * sets the text of the node addressed by xpath; missing elements or a missing attribute are created.
     */
    protected Optional<XML_node> set_value(final XML_element xml_element, final String xpath,
            final String value) {
        Optional<XML_node> ret = Optional.empty();
        write_lock();
        try {
            // A null value becomes the empty string, and surrounding whitespace is always dropped
            // before comparing or writing.
            final String    text_content = Strings.nullToEmpty(value).trim();
            // Fast path: an existing node is updated in place and nothing is created.
            XML_node        xmlNode = xml_element.xpath_node(xpath);
            if (xmlNode == null) {
                xmlNode = xml_element;
                XPathTokenizer   xpathTokenizer = new XPathTokenizer(xpath);
                XPathTokenizer.XPathToken
                        xpathToken;
                // Walks the xpath token by token from the start element, creating each element
                // that is missing.
                while ((xpathToken = xpathTokenizer.findNextToken()) != null) {
                    if(xpathToken.getType() == XPathTokenizer.XPathToken.TokenType.ELEMENT) {
                        XML_node xmlNode2 = xmlNode.xpath_elem(xpathToken.getXPath());
                        if (xmlNode2 == null) {
                            int prev;
                            // For getIndex() 0 the loop below runs once, from -1 to 0, so one
                            // element is appended. For getIndex() 3 with one existing child of
                            // that name, it runs for i equal to 1 and 2 and appends two, and
                            // xmlNode2 ends as the last one appended.
                            if(xpathToken.getIndex() == 0) {
                                prev = -1;
                            } else {
                                prev = xmlNode.xpath(xpathToken.getName()).size();
                            }
                            for (int i = prev; i < xpathToken.getIndex(); i++) {
                                xmlNode2 = ((XML_element) xmlNode).append_element(xpathToken.getName());
                            }
                        }
                        xmlNode = xmlNode2;
                    } else if(((XML_element) xmlNode).attribute(xpathToken.getName()) == null) {
                        ((XML_element) xmlNode).attr_val(xpathToken.getName(), text_content);
                        return Optional.of(((XML_element) xmlNode).attribute(xpathToken.getName()));
                    }
                }
            }
            if (xmlNode != null) {
                // Unchanged text returns empty, so an empty result also means that nothing was
                // written.
                if (text_content.equals(fusion.lang.Strings.nullToEmpty(xmlNode.text()))) {
                    return Optional.empty();
                }
                try {
                    // Some document types reject setText; that is turned into an
                    // IllegalStateException naming the document id.
                    xmlNode.setText(text_content);
                } catch (@SuppressWarnings("unused") final UnsupportedOperationException ignore) {
                    throw new IllegalStateException(
                            "document is loaded as tiny tree and could not be updated: " + getId());
                }
            }
            ret = Optional.of(xmlNode);
        } finally {
            // Runs on every exit, including the early returns inside the try, so the write lock is
            // always released.
            write_unlock();
        }
        return ret;
    }

    public Optional<XML_node> set_value_siblings(final String xpath, final List<? extends XML_element> clones) {
        return set_value_siblings(xml_root_element(), xpath, clones);
    }

    protected Optional<XML_node> set_value_siblings(final XML_element xml_element, final String xpath,
            final List<? extends XML_element> clones) {
        if (clones == null || clones.isEmpty()) {
            return Optional.empty();
        }

        // Split xpath into parent path and last element name
        int lastSlash = xpath.lastIndexOf('/');
        // Example: "a/b[2]" splits into parent "a" and name "b". "/a" has its only slash at
        // position 0 and returns empty, as does a path with no slash.
        if (lastSlash <= 0) {
            return Optional.empty();
        }

        String parentPath = xpath.substring(0, lastSlash);
        String elementName = xpath.substring(lastSlash + 1);

        // If elementName contains index "[n]", strip it
        int bracketIdx = elementName.indexOf('[');
        // Only a bracket after at least one character is stripped, so "b[2]" becomes "b".
        if (bracketIdx > 0) {
            elementName = elementName.substring(0, bracketIdx);
        }

        write_lock();
        try {
            // Get parent node — must exist
            XML_element parent = xml_element.xpath_elem(parentPath);
            // Unlike set_value, this never creates the parent path.
            if (parent == null) {
                return Optional.empty();
            }

            // Remove ALL existing elements with the matching name
            List<XML_element> existing = new ArrayList<>(parent.child_elements());
            for (XML_element child : existing) {
                if (elementName.equals(child.getLocalName())) {
                    parent.remove_child(child);
                }
            }

            // Append clones from the list
            XML_element lastCreated = null;
            for (XML_element clone : clones) {
                // Null entries are skipped; if all are null, the old children are still gone and
                // the result is empty.
                if (clone == null) {
                    continue;
                }
                XML_element newElement = parent.append_element(elementName);
                // Copy content from clone into newly created element
                copyElementContent(clone, newElement);
                lastCreated = newElement;
            }

            // Returns the element created for the last non-null clone.
            return Optional.ofNullable(lastCreated);
        } finally {
            write_unlock();
        }
    }

    /**
     * Recursively copies content (text + child elements + attributes) from source to target element.
     */
    private static void copyElementContent(final XML_element source, final XML_element target) {
        // Copy text content or child elements
        List<? extends XML_element> children = source.child_elements();
        // Text is copied only when the source has no child elements, so in mixed content the
        // source's own text is not carried over.
        if (children.isEmpty()) {
            target.setText(fusion.lang.Strings.nullToEmpty(source.text()));
        } else {
            for (XML_element child : children) {
                // Child elements are created under their full names and filled recursively in
                // document order.
                XML_element childClone = target.append_element(child.getName());
                copyElementContent(child, childClone);
            }
        }
        // Copy attributes
        for (XML_node attr : source.xpath("@*")) {
            // Attributes are written by local name, after the children have been copied.
            target.attr_val(attr.getLocalName(), attr.text());
        }
    }

    protected Optional<XML_node> set_value(final XML_element xml_element, final String xpath,
            final XML_element source, int index) {
        write_lock();
        try {
            // Copied so that a created node can be appended without touching the list returned by
            // xpath.
            List<XML_node> xmlNodes = new ArrayList<>(xml_element.xpath(xpath));
            // At most one node is added. Example: with 2 matches and index 2 the new node becomes
            // element 2, but index 5 with 2 matches would still find no element at position 5.
            if (xmlNodes.isEmpty() || xmlNodes.size() <= index) {
                xmlNodes.add(createPathForElement(xml_element, xpath, index));
            }
            // A null from createPathForElement or a non-element match returns empty, and source is
            // not copied.
            if (xmlNodes.get(index) instanceof XML_element element) {
                copyElementContent(source, element);
                return Optional.of(xmlNodes.get(index));
            } else {
                return Optional.empty();
            }
        } finally {
            write_unlock();
        }
    }

    /**
     * @return null if the path contains a token that is not an element, otherwise the element created or found
     * for the last token of the path.
     */
    private XML_node createPathForElement(XML_element xml_element, final String xpath, int index) {
        // Both xmlNode and xml_element advance to the element found or created for each token, so
        // lookups stay relative to the current level.
        XML_node xmlNode = xml_element;
        XPathTokenizer xpathTokenizer = new XPathTokenizer(xpath);
        XPathTokenizer.XPathToken   xpathToken;
        while ((xpathToken = xpathTokenizer.findNextToken()) != null) {
            if(xpathToken.getType() == XPathTokenizer.XPathToken.TokenType.ELEMENT) {
                if(xpathToken == xpathTokenizer.getLastToken()) {
                    // For the last token a new element is appended whenever the current level has
                    // no more than index children of that name. Example: with 1 existing child and
                    // index 1 a second one is appended and returned.
                    if(xml_element.xpath(xpathToken.getName()).size() <= index) {
                        return xml_element.append_element(xpathToken.getName());
                    }
                }
                XML_node xmlNode2 = xml_element.xpath_elem(xpathToken.getXPath());
                if (xmlNode2 == null) {
                    int prev;
                    // Same counting rule as in set_value: index 0 appends one element, and a
                    // higher index appends until the loop reaches it.
                    if(xpathToken.getIndex() == 0) {
                        prev = -1;
                    } else {
                        prev = xml_element.xpath(xpathToken.getName()).size();
                    }
                    for (int i = prev; i < xpathToken.getIndex(); i++) {
                        xmlNode2 = xml_element.append_element(xpathToken.getName());
                    }
                }
                xmlNode = xmlNode2;
                // A null xmlNode2 here makes the cast yield null, and the next token would then
                // fail on it.
                xml_element    = (XML_element) xmlNode;
            } else {// reject attribute or text()- tokens
                return null;
            }
        }

        return xmlNode;
    }

    public List<String> getValueHistory(String xpath) {
        List<String> history = null;
        // Uses the public query, so it takes the read lock and runs query_check.
        XML_node      n = xpath_node(xpath);
        if (n != null) {
            // History is keyed by the node's unique xpath, so different xpaths that select the
            // same node share one history list. The result is null if the node or its history is
            // missing.
            final String unique_xpath = Xml.unique_xpath(n);
            history = getHistory().get(unique_xpath);
        }
        return history;
    }

    public boolean hasHistory() {
        return this.getHistory().size() > 0;
    }

    public final boolean transform() {
        // Not an important run, and it uses the document's own parameter map.
        return transform(false, getParameters());
    }

    @SuppressWarnings("WeakerAccess")
    public Managed_xsl_uri_resolver getURIResolver() {
        return transformation_chain().getURIResolver();
    }

    public Managed_xsl_output_resolver getOutputResolver() {
        return transformation_chain().getOutputResolver();
    }

    public long previous_transformation_anchor() {
        return transformation_chain().previous_transformation_anchor();
    }

    public boolean transform(final boolean importance) {
        return transform(importance, getParameters());
    }

    public boolean transform(final boolean importance, Map parameters) {
        // Every no-argument transform goes through here to the default chain, which is created on
        // the first call.
        return transformation_chain().transform(importance, parameters);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void transform_enabled(boolean transform_enabled, final boolean transform) {
        transformation_chain().setTransformationEnabled(transform_enabled, transform);
    }

    public void transform_enabled(boolean transform_enabled) {
        transformation_chain().transformation_enabled(transform_enabled);
    }

    public void transform_flag(final boolean transform_flag) {
        // Only the flag is stored; transformation_required reads it, and no transformation starts
        // here.
        this.transform_flag = transform_flag;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean transform_flag() {
        return this.transform_flag;
    }

    public boolean isTransformationEnabled() {
        return transformation_chain().transformation_enabled();
    }

    public void install_listener(Managed_transformation_chain.Managed_transform_listener listener) {
        // The listener is registered through a static method of the chain class, not on this
        // document's chain.
        Managed_transformation_chain.install_listener(listener);
    }

    public void remove_listener(Managed_transformation_chain.Managed_transform_listener listener) {
        Managed_transformation_chain.remove_listener(listener);
    }

    public boolean is_model() {
        // A Managed_ui_document counts as a model only if it is also a Managed_document.
        return this instanceof Managed_document;
    }

    public boolean is_view() {
        return this instanceof Managed_ui_document;
    }

    abstract public Managed_document model_document();

    public List<XML_node> xpath(final String xpath) {
        query_check();
        List<XML_node> xmlNodes = null;
        read_lock();
        try {
            // Unlike the other queries, a null root fails fast here with Assert rather than with a
            // NullPointerException.
            xmlNodes = Assert.checkNotNull(xml_root_element()).xpath(xpath);
        } finally {
            read_unlock();
        }
        return xmlNodes;
    }

    @SuppressWarnings( {"WeakerAccess", "BooleanMethodIsAlwaysInverted", "BooleanMethodIsAlwaysInverted" })
    public boolean xpath_bool(final String xpath) {
        // Each query calls query_check before locking, so a subclass can enforce its preconditions
        // first.
        query_check();
        read_lock();
        try {
            return xml_root_element().xpath_bool(xpath);
        } finally {
            read_unlock();
        }
    }

    /**
     * let the preconditions overridden by the sub classes.
     */
    @SuppressWarnings("WeakerAccess")
    protected Abstract_document query_check() {
        // Callers in this class ignore the return value, so a subclass enforces conditions by
        // throwing.
        return this;
    }

    public XML_element xpath_elem(final String xpath) {
        query_check();
        XML_element xml_element = null;
        read_lock();
        try {
            xml_element = xml_root_element().xpath_elem(xpath);
        } finally {
            read_unlock();
        }
        return xml_element;
    }

    // Reads the same text as xpath_text: both call xpath_text on the root element.
    public String xpath_val(final String xpath) {
        query_check();
        String text = null;
        read_lock();
        try {
            text = xml_root_element().xpath_text(xpath);
        } finally {
            read_unlock();
        }
        return text;
    }

    public String xpath_text(final String xpath) {
        query_check();
        String text = null;
        read_lock();
        try {
            text = xml_root_element().xpath_text(xpath);
        } finally {
            read_unlock();
        }
        return text;
    }

    public XML_node xpath_node(final String xpath) {
        query_check();
        XML_node xml_element = null;
        read_lock();
        try {
            xml_element = xml_root_element().xpath_node(xpath);
        } finally {
            read_unlock();
        }
        return xml_element;
    }

    public XML_element elem_by_id(final String id) {
        query_check();
        XML_element xml_element = null;
        read_lock();
        try {
            // Looks the id up through the owner document, not only under the root element.
            xml_element = xml_root_element().owner_document().getElementById(id);
        } finally {
            read_unlock();
        }
        return xml_element;
    }

    public Map<Object, Object> getProperties() {
        // Returns the live map; properties are not passed to any transformation in this class.
        return properties;
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void putProperties(Map<Object, Object> properties) {
        this.properties.putAll(properties);
    }

    public void putProperty(Object key, Object value) {
        this.properties.put(key, value);
    }

    public void removeProperty(Object key) {
        this.properties.remove(key);
    }

    private final Map<Object, Object> properties = new HashMap<>(6);

    @SuppressWarnings("NonConstantStringShouldBeStringBuffer")
    public XmlDocument transform(Stylesheet xslStyleSheet) {
        // Applies the given stylesheet with no output resolver, URI resolver or parameters.
        return transform(xslStyleSheet, null, null, null);
    }

    // Caller parameters override default_parameters with the same key, and all names are passed as
    // strings. Any failure is rethrown as RuntimeException.
    public Result transform( final XSL_transformer   transformer_peer,
                             final Result             result, final XSL_uri_resolver   uriresolver,
                             final OutputResolver      outputResolver,
                             final Map<Object, Object> parameters) {
        // Stays null if the transformer produces no result.
        Result       res = null;
        try {
            // Resolvers are set even when null, which replaces any earlier resolver on a reused
            // transformer.
            transformer_peer.setOutputResolver(outputResolver);
            transformer_peer.setURIResolver(uriresolver);
            //--------------------------------
            final Map<Object, Object>
                    localParameters = new HashMap<>();
            localParameters
                    .putAll(default_parameters());
            if (parameters != null) {
                localParameters.putAll(parameters);
            }
            for (final Object paramName : localParameters.keySet()) {
                // Values are passed as they are; only the names are turned into strings.
                transformer_peer.setParameter(paramName.toString(),
                        localParameters.get(paramName));
            }
            //--------------------------------
            final XmlDocument document = xml_root_element().owner_document();
            // The document's system id is set to getId(), which is null unless a subclass
            // overrides it.
            document.systemId(this.getId());
            res = transformer_peer.transform(document, result);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        return res;
    }

    @SuppressWarnings("NonConstantStringShouldBeStringBuffer")
    public Result transform( final Stylesheet               stylesheet,
                             final Result                   result,
                             final XSL_uri_resolver         xsl_uri_resolver,
                             final OutputResolver outputResolver,
                             final Map<Object, Object> parameters) {
        // A new transformer is created for each call, so no settings carry over from an earlier
        // run.
        final XSL_transformer xslt_transformer = XSL_transformer.create(stylesheet);
        return transform(xslt_transformer, result, xsl_uri_resolver, outputResolver, parameters);
    }

    @SuppressWarnings("NonConstantStringShouldBeStringBuffer")
    public <T> T transform( final Stylesheet               stylesheet,
                            final Class<T>                 result_type,
                            final XSL_uri_resolver         xsl_uri_resolver,
                            final OutputResolver outputResolver,
                            final Map<Object, Object> parameters) throws XSLException {
        final XSL_transformer xslt_transformer = XSL_transformer.create(stylesheet);
        xslt_transformer.setOutputResolver(outputResolver);
        xslt_transformer.setURIResolver(xsl_uri_resolver);
        // Unlike the Result variant, default_parameters are not merged, null values are skipped,
        // values are turned into strings, and XSLException is thrown as it is rather than wrapped.
        if (parameters != null) {
            for (final Object paramName : parameters.keySet()) {
                final Object                    paramVal = parameters.get(paramName);
                if (paramVal == null) {
                    continue;
                }
                final String                    value = paramVal.toString();
                xslt_transformer.setParameter(paramName.toString(), value);
            }
        }
        return xslt_transformer.transform(xml_root_element().owner_document(), result_type);
    }

    @SuppressWarnings("unused")
    public XSL_transformer create_transformer(final Stylesheet               xsl_stylesheet,
                                                        final XSL_uri_resolver         resolver,
                                                        final OutputResolver output_resolver) {
        final XSL_transformer xslt_transformer = XSL_transformer.create(xsl_stylesheet);
        // Two configuration parameters are added only for a document whose model document has a
        // configuration.
        if (this.model_document() != null && this.model_document().hasConfiguration()) {
            xslt_transformer.setParameter("entity_name",
                    model_document().configuration().entity_base_name());
            xslt_transformer.setParameter("configuration_path",
                    model_document().configuration().getConfigFileName());
        }
        // The output resolver is set only when given, while the URI resolver is set even when
        // null.
        if (output_resolver != null) {
            xslt_transformer.setOutputResolver(output_resolver);
        }
        xslt_transformer.setURIResolver(resolver);
        return xslt_transformer;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unchecked"})
    public XmlDocument transform(final XSL_transformer xslt_transformer, final Map<Object, Object> parameters) {
        XmlDocument xmlDocument = null;
        try {
            // The result is built as the same document class as the source tree, so the output
            // matches the source's implementation.
            final Class<XmlDocument>       result_type = (Class<XmlDocument>) xml_root_element().owner_document().getClass();
            if (parameters != null) {
                for (final Object name : parameters.keySet()) {
                    final Object            value = parameters.get(name);
                    // Values go in as they are, nulls included, and after any parameters that
                    // create_transformer already set.
                    xslt_transformer.setParameter(name.toString(), value);
                }
            }
            xmlDocument = xslt_transformer.transform(xml_root_element().owner_document(), result_type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return xmlDocument;
    }

    @SuppressWarnings("NonConstantStringShouldBeStringBuffer")
    public XmlDocument transform( final Stylesheet               stylesheet,
                             final XSL_uri_resolver         xsl_uri_resolver,
                             final OutputResolver outputResolver,
                             final Map parameters) {
        final XSL_transformer xslt_transformer =
                create_transformer(stylesheet, xsl_uri_resolver, outputResolver);
        // default_parameters are not merged in this path, unlike transform(XSL_transformer,
        // Result, ...).
        return transform(xslt_transformer, parameters);
    }

    protected boolean transformation_required(final Managed_transformation_chain managed_transformation_chain) {
        // Ignores the chain argument and only reports the transform_flag.
        return transform_flag();
    }

    public String to_xml(final boolean omit_declaration, final String encoding, final boolean omit_ns) {
        String text = null;
        read_lock();
        try {
            final ByteArrayOutputStream bostream = new ByteArrayOutputStream();
            // serialize takes (out, indent, encoding, xml_decl); no serializer option leaves out
            // namespaces, so omit_ns has nothing to switch
            xml_root_element().serialize(bostream, false, encoding, !omit_declaration);
            // The same encoding name is used for writing and decoding; an unknown name ends as a
            // RuntimeException, and the read lock is still released.
            text = bostream.toString(encoding);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } finally {
            read_unlock();
        }
        return text;
    }

    public String toXml() {
        read_lock();
        try {
            // Indented output with the serializer's default settings.
            return xml_root_element().serialize(true);
        } finally {
            read_unlock();
        }
    }

    /**
     * acquires the shared read lock with a timeout; skipped (and counted) when the current thread already holds
     * the write lock.
     */
    protected void read_lock() {
        // A thread that holds the write lock reads without the read lock, and the count tells
        // read_unlock to skip the release. Example: inside set_value a call to xpath raises the
        // count to 1 and read_unlock lowers it back to 0.
        if (LOCK.isWriteLockedByCurrentThread()) {
            READ_LOCK_SKIPPED_UNDER_WRITE.set(READ_LOCK_SKIPPED_UNDER_WRITE.get() + 1);
            return;
        }
        try {
            // Waits up to 10 seconds, then logs the lock state and throws, so a blocked reader
            // fails instead of hanging.
            if(!LOCK.readLock().tryLock(10, TimeUnit.SECONDS)) {
                log_lock_timeout("Read", this.getId());
                throw new RuntimeException("Read-Lock TIMEOUT at: " + getId());
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Read-Lock interrupted at: " + getId(), e);
        }
    }

    protected void read_unlock() {
        // Must pair with read_lock on the same thread: a skipped acquire is matched by a skipped
        // release.
        if(READ_LOCK_SKIPPED_UNDER_WRITE.get() > 0) {
            READ_LOCK_SKIPPED_UNDER_WRITE.set(READ_LOCK_SKIPPED_UNDER_WRITE.get() - 1);
            return;
        }
        LOCK.readLock().unlock();
    }

    protected void write_lock() {
        try {
            // Reentrant: a thread that already holds the write lock gets it again at once and
            // raises its hold count. Other threads wait up to 15 seconds.
            if(!LOCK.writeLock().tryLock(15, TimeUnit.SECONDS)) {
                log_lock_timeout("Write", this.getId());
                throw new RuntimeException("Write-Lock TIMEOUT at: " + getId());
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Write-Lock interrupted at: " + getId(), e);
        }
    }

    private static void log_lock_timeout(final String type, final String document_id) {
        // Reports the total read holds, the current thread's write hold count and the number of
        // waiting threads at the moment of the timeout.
        SystemUtil.logger.warning(String.format(
            "Abstract_document.%s-Lock TIMEOUT: document=%s thread=%s readHold=%d writeHold=%d queueLength=%d",
            type, document_id, Thread.currentThread().getName(),
            LOCK.getReadLockCount(), LOCK.getWriteHoldCount(), LOCK.getQueueLength()));
    }

    protected void write_unlock() {
        LOCK.writeLock().unlock();
        // The skip count is cleared only once the outermost write hold is released, so nested
        // write sections keep it.
        if (!LOCK.isWriteLockedByCurrentThread()) {
            READ_LOCK_SKIPPED_UNDER_WRITE.set(0);
        }
    }

    public XmlDocument transform(Stylesheet stylesheet, Map<Object, Object> parameters) {
        return null;
    }
}
