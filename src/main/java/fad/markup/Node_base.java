/*
 * Turns one XML element into an object and wires it to its attributes and children, reusing the
 * object from the previous render when the element is unchanged. object() builds lazily through
 * emplace_object, which first asks the Processor to recycle the prior object stored under the same
 * key. Only on a miss does it create a new object, run the attribute connectors, then run the
 * child connectors chosen by child tag name. After that the after-connectors run, recycled nodes
 * walk their children to recycle them too, and new objects are stored for the next render. The
 * hash of id, key and serialized XML stored at the end decides whether the next render may reuse
 * the object.
 */
package fad.markup;

import fad.app.error.Error_support;
import fad.lang.Types;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.beans.Beans;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import managed_data.Managed_ui_document;

import net.sf.saxon.tree.tiny.TinyNodeImpl;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.saxon.Tiny_node;

public abstract class Node_base implements Node {
    private final XML_element xmlNode;
    private final boolean reflow_if_needed;
    /**
     * Compared by identity in Processor.recycling_element, so a tag bound to a different Mapper
     * instance is never recycled; null for NoElement.
     */
    private final Mapper mapper;
    private final Processor processor;
    /**
     * The built object; Processor.recycle_element also sets it directly when reusing a previous
     * object, so object() then returns it without building.
     */
    protected Object object;
    /**
     * Child connectors keyed by child tag name; the first registration for a name wins.
     */
    protected final Map connectors = new HashMap();
    /**
     * Run by post_connect_children after on_connected, for new and recycled objects alike.
     */
    protected final Map connectors_after = new HashMap();
    /**
     * Insertion-ordered so connect_attrs runs attribute connectors in registration order;
     * registering a name again replaces the earlier connector.
     */
    private final Map<String, Attr_connector> attr_connectors = new LinkedHashMap<>();

    /**
     * True only while object() runs emplace_object, so code reached during construction can tell
     * the object is not finished.
     */
    private boolean constructing;

    /**
     * Called once from the constructor, after this class's fields are set.
     */
    abstract protected void init();

    public Node_base(XML_element node, Mapper mapper, Processor processor) {
        this(node, mapper, processor, false);
    }

    /**
     * reflow_if_needed is the fallback used when the element has no reflow attribute.
     */
    public Node_base(XML_element node, Mapper mapper, Processor processor, boolean reflow_if_needed) {
        xmlNode = node;
        this.mapper = mapper;
        this.processor = processor;
        this.reflow_if_needed = reflow_if_needed;
        init(); // only when all fields are initialized
    }

    /**
     * Hash stored when the object was last built or recycled; 0 means not yet, and
     * Processor.recycle_element then skips its hash check.
     */
    protected int hash_code = 0;

    /**
     * Asserts in debug mode when read before the node was built, because recycling compares this
     * value.
     */
    protected int hash_code() {
        if (hash_code == 0) {
            Assert.debug("hash code ist null");
        }
        return hash_code;
    }

    public boolean isConstructing() {
        return constructing;
    }

    public Mapper mapper() {
        return mapper;
    }

    /**
     * Null unless the processor is a Managed_ui_document.Managed_processor.
     */
    public Managed_ui_document ui_document() {
        if (processor() instanceof Managed_ui_document.Managed_processor) {
            return ((Managed_ui_document.Managed_processor) processor()).getUiDocument();
        }
        return null;
    }

    @Override
    public Node node_by_id(String id) {
        // The id is resolved in the whole owner document, not only under this element; if no
        // element is found, Processor.node returns null for the null element.
        final XML_element elementById = node().owner_document().getElementById(id);
        return processor().node(elementById);
    }

    public String attr_val(String name) {
        return xmlNode.attr_val(name);
    }    private int fingerprint = 0;

    protected int node_number() {
        return node_number(node());
    }

    protected int node_number(XML_element node) {
        // Needs the element to be backed by Saxon's tiny tree; any other XML_element
        // implementation fails the cast with ClassCastException.
        return ((TinyNodeImpl) ((Tiny_node) node).underlying_impl()).getNodeNumber();
    }

    /**
     * Combines the id and key hashes with Objects.hash, which is 31*(31+idHash)+keyHash; for
     * idHash 5 and keyHash 7 that is 31*36+7 = 1123.
     */
    protected int fingerprint(XML_element node) {
        final String key = key(node);
        final String id = node.attr_val("id");
        return Objects.hash(id.hashCode(), key.hashCode());
    }

    /**
     * Cached with 0 as the unset marker, so a fingerprint that really is 0 is recomputed on every
     * call.
     */
    protected int fingerprint() {
        if (fingerprint == 0) {
            fingerprint = fingerprint(node());
        }
        return fingerprint;
    }

    /**
     * Adds the hash of the element's serialized form to the fingerprint, so any change in that
     * form changes the result and blocks recycling.
     */
    protected int new_hash_code(XML_element node) {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            final int id = fingerprint(node);
            final int nodeString = node.serialize(false, false).hashCode();
            return Arrays.hashCode(new int[]{id, nodeString,});

        } finally {
            if (timer.is_slow_for_rendering()) {
                SystemUtil.logger.warning(String.format("Node_base::new_hash_code(%s)", this) + timer);
            }
        }
    }

    private int next_hash_code = 0;
    private String key;

    /**
     * Computed once and cached. recycling_element reads it on the new node before building, and
     * emplace_object stores it into hash_code afterward, so both use the XML as first read and the
     * serialization runs only once.
     */
    protected int next_hash_code() {
        Stopwatch timer = Stopwatch.emplace_started();
        if (next_hash_code == 0) {
            next_hash_code = new_hash_code();
        }
        if (timer.is_slow_for_rendering()) {
            SystemUtil.logger.warning(String.format("Node_base::next_hash_code(%s)", node()) + timer);
        }
        return next_hash_code;
    }

    protected int new_hash_code() {
        return new_hash_code(node());
    }

    @Override
    public XML_element node() {
        return xmlNode;
    }

    @Override
    public Processor processor() {
        return processor;
    }

    @Override
    public XML_element root() {
        return node().owner_document().getRootElement();
    }

    /**
     * True means build anew: either reuse is not allowed for this element, or the processor finds
     * no previous entry with the same key, mapper and hash.
     */
    public boolean reflow() {
        return !reflow_if_needed()
                ||
                !this.processor().recycling_element(this);
    }

    /**
     * Определяет необходимость перерисовки данного элемента.
     * принимаемые значения:
     * auto - вычисляется автоматически.
     * true - всегда перерисовывать.
     * false - не перерисовывать.
     * что бы определить необходимость перерисовки надо одновременно выполнить два условия
     * 1. старое состояние UI объекта было перенесено в новый UI-документ (<code>recycling_element</code> вернул true)
     * 2. UI эскапируемый объект - тот customizer который необходимо перерисовать явно задает что описание xml
     * не подгоняется под требования UI и полученный объект надо всеравно перезаполнить.
     *
     * @return true если перерисовка определяется автоматически, false если перерисовывать всегда
     */
    protected boolean reflow_if_needed() {
        // An empty attribute falls back to the constructor flag and "auto" allows reuse. Any other
        // value is parsed by Types.bool and inverted, so a value it reads as true forces a rebuild
        // every time, while one it reads as false allows reuse.
        final String attr = attr_val("reflow").toLowerCase().trim();
        switch (attr) {
            case "":
                return reflow_if_needed;
            case "auto":
                return true;
            default:
                return !Types.bool(attr);
        }
    }

    private Object recycle_object() {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            Processor.CacheElement element;
            // Null means build anew. Otherwise the processor has already moved the previous entry
            // into the current generation and given this node its object and hash.
            if (reflow() || (element = this.processor().recycle_element(this)) == null) {
                return null;
            }
            return element.object;
        } finally {
            if (timer.is_slow()) {
                SystemUtil.logger.warning(String.format("Node_base::recycle_object(%s)", this) + timer);
            }
        }
    }

    /**
     * An explicit key attribute wins; otherwise the XPath from Xml.unique_xpath serves as the key.
     */
    protected String key(XML_element node) {
        final String key = Strings.nullToEmpty(node.attr_val("key"));

        if (!key.isEmpty())
            return key;

        return Xml.unique_xpath(node, true);
    }

    /**
     * Cached after the first call; Processor uses it to find this node in both generations.
     */
    protected String key() {
        if (key == null) {
            key = key(node());
        }
        return key;
    }

    /**
     * Only nodes that allow reuse are stored. The entry goes into the current generation, which
     * Processor.reset turns into the previous one for the next render.
     */
    protected void cache_if_needed() {
        if (reflow_if_needed()) {
            final String key = key();
            this.processor().recycle_element(key, Processor.createCacheElement(object, this));
        }
    }

    /**
     * An idref attribute makes this node share the object of the element with that id instead of
     * creating its own. If that element, its Node or its object is missing, a warning is logged
     * and null is returned.
     */
    protected Object new_object() throws IOException, ClassNotFoundException {
        Stopwatch timer = Stopwatch.emplace_started();

        try {
            final String idref = attr_val("idref");
            if (idref.length() > 0) {
                final XML_element elementById = node().owner_document().getElementById(idref);
                if (elementById != null) {
                    final Node node = processor().node(elementById);
                    if (node != null) {
                        final Object instance = node.object();
                        if (instance != null) {
                            return instance;
                        }
                    }
                }
                SystemUtil.logger.warning("object for idref " + idref + " not found");
                return null;
            }

            // The class name comes from the mapper's object class; Beans.instantiate loads it
            // through this class's class loader.
            final String name = getObjectClass().getName();
            Object instance;
            // сначала пробуем instantiate(), иначе создаём через Beans
            instance = instantiate();
            if (instance == null)
                instance = Beans.instantiate(this.getClass().getClassLoader(), name);

            return instance;
        } finally {
            if (timer.is_slow()) {
                SystemUtil.logger.warning(String.format("Node_base::new_object(%s)", node().getLocalName()) + timer);
            }
        }
    }

    /**
     * The order of steps matters. On a new object, attributes are connected before children,
     * on_connected runs after both, and the after-connectors run last. A recycled object skips
     * creation and the first connection steps, but still has its own children recycled through
     * on_connected_children.
     */
    protected Object emplace_object() throws IOException, ClassNotFoundException {
        // попытка взять из старого состояния
        // если удалось то пропустить этапы создания объекта и подключения всех вложеных объектов
        this.object = this.recycle_object();
        // created_now is passed down as do_reflow, which for connect_attrs means empty attributes
        // get no default.
        final boolean created_now = this.object == null;
        if (created_now) {
            this.object = this.new_object();
            on_should_connect();
            connect_attrs(created_now);
            connect_children();
        }
        on_connected(created_now);
        post_connect_children(created_now);
        // Processor.recycle_element already put recycled objects in the current generation, so
        // only new ones need cache_if_needed.
        if (!created_now) {
            this.on_connected_children();
        } else {
            cache_if_needed();
        }
        // Stored last so the next render's recycling_element compares against the XML this object
        // was built from.
        this.hash_code = next_hash_code();
        return this.object;
    }

    @SuppressWarnings("unchecked")
    public <T> T object() {
        Stopwatch timer = Stopwatch.emplace_started();
        // Builds at most once per node. If building throws, the fault goes to Error_support.report
        // and is not rethrown, and the caller gets whatever emplace_object had stored in object,
        // possibly null.
        if (object == null) {
            constructing = true;
            try {
                object = this.emplace_object();
            } catch (Throwable fault) {
                Error_support.report(fault);
            } finally {
                // Reset in finally so a failed build does not leave the flag set.
                constructing = false;
            }
        }
        if (timer.is_slow_for_rendering()) {
            SystemUtil.logger.warning(String.format("Node_base::object(%s)", this) + timer);
        }
        return (T) object;
    }

    /**
     * Hook run on a new object just before its attributes and children are connected; it is not
     * called for recycled objects.
     */
    protected void on_should_connect() {

    }

    /**
     * Hook run after connection; do_reflow is true for a new object and false for a recycled one.
     */
    protected void on_connected(boolean do_reflow) {
    }

    public Class getObjectClass() {
        return mapper.getObjectClass();
    }

    /**
     * Override to supply the object; returning null falls back to creating the mapper's object
     * class by name.
     */
    public Object instantiate() {
        return null;
    }

    /**
     * Includes children in the properties namespace; the connect loops skip those themselves.
     */
    public List<XML_element> child_nodes() {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            return node().child_elements();
        } finally {
            if (timer.is_slow_for_rendering()) {
                SystemUtil.logger.warning(String.format("Node_base::child_nodes(%s)", node().getLocalName()) + timer);
            }
        }
    }

    /**
     * @param prop_path возможно пустая строка
     */
    public void register_connector(String prop_path, Connector connector) {
        register_connector(prop_path, connector, false);
    }

    /**
     * Stores into connectors or connectors_after, depending on after. A null connector, or a path
     * that already has one, is ignored, so the first registration stays.
     */
    public void register_connector(String prop_path, Connector connector, boolean after) {
        if (!after && !connectors.containsKey(prop_path) && connector != null) {
            connectors.put(prop_path, connector);
        } else if (after && !connectors_after.containsKey(prop_path) && connector != null) {
            connectors_after.put(prop_path, connector);
        }
    }

    protected void deregister_attr_connector(String attr_name) {
        this.attr_connectors.remove(attr_name);
    }

    /**
     * @param attr_name возможно пустая строка
     */
    public void register_connector(String attr_name, Attr_connector connector) {
        // Unlike child connectors, a later registration replaces an earlier one for the same name.
        this.attr_connectors.put(attr_name, connector);
    }

    public Attr_connector attr_connector(String name) {
        return attr_connectors.get(name);
    }

    /**
     * Runs every registered attribute connector, not only those whose attribute is present;
     * connect_attr decides whether each connector is called.
     */
    protected void connect_attrs(boolean do_reflow) {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            final Set<Map.Entry<String, Attr_connector>> entries = attr_connectors.entrySet();
            for (final Map.Entry<String, Attr_connector> entry : entries) {
                connect_attr(entry.getKey(), entry.getValue(), do_reflow);
            }
        } finally {
            if (timer.is_slow_for_rendering()) {
                SystemUtil.logger.warning(String.format("Node_base::connect_attrs(%s, do_reflow=%s)", this, do_reflow) + timer);
            }
        }
    }

    public void connect_attr(String name, Attr_connector attr_connector) {
        // Passes do_reflow true, so an empty attribute is skipped without using the default.
        connect_attr(name, attr_connector, true);
    }

    /**
     * The default is used only when the attribute is empty and do_reflow is false. If the value
     * from the attribute or the default is still empty, the connector is not called.
     */
    public void connect_attr(String name, Attr_connector attr_connector, boolean do_reflow) {
        String val = attr_val(name);
        if (Strings.isEmpty(val) && !do_reflow) {
            val = attr_connector.default_val().orElse("");
        }
        if (!Strings.isEmpty(val)) {
            attr_connector.connect(this, name, val);
        }
    }

    protected String node_value(String path) {
        return node().xpath_text(path);
    }

    protected <T extends XML_node> List<T> nodes(String path) {
        return node().xpath(path);
    }

    public XML_node node(String path) {
        return node().xpath_node(path);
    }

    protected boolean connect_children() {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            // Connects each child through connectors with the default connect action, stopping
            // early only if an action returns false.
            return doConnectNodes(Optional.<BiFunction<Node, Connector, Boolean>>empty());
        } finally {
            if (timer.is_slow_for_rendering()) {
                SystemUtil.logger.warning(String.format("Node_base::connect_children(%s)", node().getLocalName()) + timer);
            }
        }
    }

    protected boolean doConnectNodes(final Optional<BiFunction<Node, Connector, Boolean>> connect_node) {
        return doConnectNodes(this.connectors, connect_node);
    }

    /**
     * do_reflow is only logged; the after-connectors run the same way for new and recycled
     * objects.
     */
    protected void post_connect_children(boolean do_reflow) {
        Stopwatch timer = Stopwatch.emplace_started();
        doConnectNodesAfter();
        if (timer.is_slow_for_rendering()) {
            SystemUtil.logger.warning(String.format("Node_base::post_connect_children(%s, do_reflow=%s)", this, do_reflow) + timer);
        }
    }

    /**
     * Подключение дочерних объектов через connectors_after
     */
    @Deprecated
    protected void doConnectNodesAfter() {
        doConnectNodes(this.connectors_after);
    }

    /**
     * Overridable point through which the default action in connect_child passes every
     * parent-child connection.
     */
    protected void connect(Node parent, Node node, Connector connector) {
        connector.connect(parent, node);
    }

    /**
     * Connects a single child element with the regular connectors; the result is ignored.
     */
    protected void connect_node(XML_element node) {
        connect_child(this.connectors, node);
    }

    /**
     * Recycles one child of a recycled node. Processor.node builds or fetches the child's Node. If
     * the processor hands it a previous entry, the child follows the recycled path of
     * emplace_object: its own children first, then attributes with defaults, on_connected, the
     * after-connectors and a new hash. A child that is not recycled is not touched here.
     */
    private void apply_after_child(XML_element node_node) {
        Node_base node = null;
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            node = (Node_base) processor().node(node_node);
            if (node != null) {
                // A child not yet built has hash_code 0, so recycle_element skips the hash
                // comparison and recycles by key alone.
                if (processor().recycle_element(node) != null) {
                    node.on_connected_children();

                    node.connect_attrs(false);
                    node.on_connected(false);

                    node.post_connect_children(false);
                    node.hash_code = node.next_hash_code();
                }
            }
        } finally {
            if (timer.is_slow_for_rendering() && node != null) {
                SystemUtil.logger.warning(String.format("Node_base::apply_after_child(%s)", node) + timer);
            }
        }
    }

    protected boolean connect_child(final Map connectors, final XML_element node) {
        return connect_child(connectors, node, Optional.<BiFunction<Node, Connector, Boolean>>empty());
    }

    protected boolean connect_child(final Map connectors, final XML_element node_node, Optional<BiFunction<Node, Connector, Boolean>> connect_node) {
        if (!connect_node.isPresent()) {
            // When no action is given, the default connects this node to the child through the
            // connector. It returns true even when no connector is registered for the tag.
            connect_node = Optional.of(new BiFunction<Node, Connector, Boolean>() {
                public Boolean apply(Node it, Connector u) {
                    if (u != null) {
                        connect(Node_base.this, it, u);
                    }
                    return true;
                }
            });
        }
        // The lookup uses the local name only, so same-named tags from different namespaces share
        // a connector.
        final String name = node_node.getLocalName();
        final Node node = processor.node(node_node);
        // connector registered for the tag
        final Connector connector = (Connector) connectors.get(name);
        // Children the processor cannot map get a NoElement wrapper, so the action still receives
        // a Node.
        final Node aNode = node != null ? node : new NoElement(node_node, processor());
        return connect_node.get().apply(aNode, connector);
    }

    /**
     * Used only for recycled objects. It walks the children, skipping the properties namespace,
     * and recycles each one through apply_after_child; unlike doConnectNodes it never calls the
     * connectors.
     */
    protected void on_connected_children() {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            final List list = node().child_elements();
            final Iterator it = list.iterator();
            final String properties_namespace = Namespace.properties;
            while (it.hasNext()) {
                final XML_element node_node = (XML_element) it.next();
                if (properties_namespace.equals(node_node.getNamespaceUri())) {
                    // Skip properties element
                } else {
                    apply_after_child(node_node);
                }
            }
        } finally {
            if (timer.is_slow_for_rendering()) {
                SystemUtil.logger.warning(String.format("Node_base::on_connected_children(%s)", this) + timer);
            }
        }
    }

    protected boolean doConnectNodes(final Map connectors) {
        return doConnectNodes(connectors, Optional.<BiFunction<Node, Connector, Boolean>>empty());
    }

    /**
     * Returns false as soon as one child's action returns false, leaving later children
     * unconnected. After Assert.debug, checked exceptions are wrapped in RuntimeException and
     * runtime ones are rethrown as they are.
     */
    protected boolean doConnectNodes(final Map connectors, Optional<BiFunction<Node, Connector, Boolean>> connect_node) {
        try {
            final List list = node().child_elements();
            final Iterator it = list.iterator();
            final String properties_namespace = Namespace.properties;
            while (it.hasNext()) {
                final XML_element node_node = (XML_element) it.next();
                if (properties_namespace.equals(node_node.getNamespaceUri())) {
                    // Skip properties element
                } else {
                    if (!connect_child(connectors, node_node, connect_node)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Assert.debug(e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
        return true;
    }
}
