/*
 * Builds and caches the Node for each XML element, and keeps two generations of built objects so a
 * re-render can reuse them. node() picks a Mapper by the element's local name and reflectively
 * constructs its Node_base implementation, caching one per element. Nodes that allow reuse store
 * their objects under a string key in the current generation. reset() disposes the previous
 * generation, makes the current one previous and clears the node cache; recycle_element then moves
 * matching entries back into the current generation. getObject is the entry point and notifies
 * listeners once the outermost call is done.
 */
package fad.markup;

import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;

import fusion.event.WeakEventListenerList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import managed_data.Managed_disposable;

import ixrerix.XML_element;

public class Processor {
    public static final Logger logger = LogUtils.getLogger("markupKit");

    /**
     * Node per XML element for the current render; cleared by reset and dispose.
     */
    private final Map<XML_element, Node> cache;
    /**
     * Objects built or recycled during this render, keyed by node key.
     */
    private final Map<String, CacheElement> current_elements;
    /**
     * Objects from the last render that are waiting to be recycled. Entries leave this map when
     * recycled, and those left over are disposed on the next reset.
     */
    private final Map<String, CacheElement> previous_elements;
    /**
     * Name-to-value store for nodes to share; reset and dispose leave it untouched.
     */
    private final HashMap<String, Object> properties;
    private final Map<String, Mapper> mappers;
    private final WeakEventListenerList<ProcessorListener> listeners;

    private String id;

    public static interface ProcessorListener extends EventListener {
        /**
         * Called after each outermost getObject call, including one that threw.
         */
        void onPostCreation(Processor processor);
    }

    public Processor() {
        int defaultSize = 512;
        cache = new HashMap<XML_element, Node>(defaultSize);
        current_elements = new HashMap<String, CacheElement>(defaultSize);
        previous_elements = new HashMap<String, CacheElement>(defaultSize);
        mappers = new HashMap<String, Mapper>(defaultSize);
        properties = new HashMap<String, Object>(10);
        listeners = new WeakEventListenerList<ProcessorListener>();
    }

    /**
     * Stores into the current generation and returns the entry previously stored under the same
     * key, or null.
     */
    public CacheElement recycle_element(String key, CacheElement element) {
        return current_elements.put(key, element);
    }

    /**
     * Does nothing when the current generation is empty, so a second reset with no render in
     * between keeps the previous generation and node cache. Otherwise the leftover previous
     * objects are disposed before being dropped, because they were not reused.
     */
    public void reset() {
        if (current_elements.size() > 0) {
            dispose_cached_elements(previous_elements);
            cache.clear();
            previous_elements.clear();
            previous_elements.putAll(current_elements);
            current_elements.clear();
        }
    }

    public void addProcessorListener(ProcessorListener listener) {
        listeners.add(listener);
    }

    public void removeProcessorListener(ProcessorListener listener) {
        listeners.remove(listener);
    }

    protected Map<XML_element, Node> getCache() {
        return cache;
    }

    /**
     * Depth of nested getObject calls; building an object can call getObject again for other
     * elements.
     */
    private int invocationDepth = 0;

    public Object getObject(XML_element xml_element) {
        Stopwatch timer = Stopwatch.emplace_started();
        invocationDepth++;
        try {
            final Node node = node(xml_element);
            return node == null ? null : node.object();
        }
        finally {
            // listeners are notified only when the outermost call finishes
            if (invocationDepth == 1) {
                for (ProcessorListener listener : listeners) {
                    if (listener != null) {
                        listener.onPostCreation(this);
                    }
                }
            }
            // Decremented after notifying, so a listener that calls getObject runs at depth 2 and
            // triggers no nested notification.
            invocationDepth--;
            if (timer.is_slow()) {
                logger.warning(String.format("Processor::getObject(%s)", xml_element.getLocalName()) + timer);
            }
        }
    }

    public void clear() {
        // Clears only the mappers; the caches and generations stay.
        this.mappers.clear();
    }

    /**
     * Reads the static value of every public field by reflection and keeps those that hold a
     * Mapper, keyed by tag name; when two mappers share a tag name, one replaces the other.
     */
    private Map<String, Mapper> createMappers(Class<?> container) {
        final Field[] fields = container.getFields();
        final Map result = new HashMap(fields.length);
        for (int i = 0; i < fields.length; i++) {
            Object value = null;
            try {
                value = fields[i].get(null);
            } catch (IllegalAccessException e) {
                Assert.debug(e);
            }
            if (value instanceof Mapper) {
                final Mapper instantiator = (Mapper) value;
                result.put(instantiator.tagname(), instantiator);
            }
        }
        return result;
    }

    public Map<String, Mapper> mappers() {
        // Read-only view of the live map, so later additions show through.
        return Collections.unmodifiableMap(mappers);
    }

    public Processor mappers(Map<String, Mapper> mappers) {
        // Adds to the current mappers rather than replacing them, and overwrites same tag names;
        // returns this for chaining.
        this.mappers.putAll(mappers);
        return this;
    }

    public void addMappingCollection(Class<?> mappingContainer) {
        this.mappers.putAll(createMappers(mappingContainer));
    }

    public void putProperty(String name, Object object) {
        this.properties.put(name, object);
    }

    public Object getProperty(String name) {
        return this.properties.get(name);
    }

    @Deprecated
    public static class CacheElement {
        public Object object;
        public Node_base instantiator;

        public CacheElement(Object object, Node_base instantiator) {
            this.object = object;
            this.instantiator = instantiator;
        }
    }

    /**
     * Only objects that implement Managed_disposable are disposed; the rest are simply dropped by
     * the caller.
     */
    private void dispose_cached_elements(Map<String, CacheElement> elements) {
        for (CacheElement element : elements.values()) {
            Object object = element.object;
            if (object instanceof Managed_disposable)
                ((Managed_disposable) object).dispose();
        }
    }

    /**
     * Disposes both generations, unlike reset, which disposes only the previous one.
     */
    public void dispose() {
        dispose_cached_elements(previous_elements);
        dispose_cached_elements(current_elements);
        cache.clear();
        previous_elements.clear();
        current_elements.clear();
    }

    /**
     * Возвращает идентификатор.
     *
     * @return The processor's identifier.
     */
    public String getIdentifier() {
        // Generated on the first call and then fixed for this processor.
        if (id == null) {
            id = StringUtil.uniqid(null);
        }
        return id;
    }

    /**
     * Returns the cached Node or builds one. A null element, no mapper for the tag, a mapper
     * without an implementation class, or a failed constructor each yield null. Only a successful
     * build is cached, so failures are retried on the next call.
     */
    public Node node(XML_element node_node) {
        Stopwatch timer = Stopwatch.emplace_started();

        Node node = null;
        try {
            if (node_node == null) {
                return null;
            }
            if (cache != null) {
                node = cache.get(node_node);
            }
            if (node != null) {
                return node;
            }

            Node_base node_base = null;
            final Mapper instantiator = this.findNodeObjectMapper(node_node);
            if (instantiator == null) {
                return node;
            }

            final Class containerInstantiator = instantiator.getImplementationClass(node_node);
            if (containerInstantiator == null) {
                return node;
            }

            try {
                // The implementation class must have a public constructor taking (XML_element,
                // Mapper, Processor); Node_base's constructor runs init() during this call.
                final Constructor constructor = containerInstantiator.getConstructor(XML_element.class, Mapper.class, Processor.class);
                node_base = (Node_base) constructor.newInstance(node_node, instantiator, this);
                cache.put(node_node, node = node_base);
                return node;
            } catch (Exception e) {
                Assert.debug(e);
                return null;
            }
        } finally {
            if (timer.is_slow()) {
                SystemUtil.logger.warning(String.format("Processor::node(%s)", node_node.getLocalName()) + timer);
            }
        }
    }

    /**
     * Mappers whose implementation class, asked for with a null element, is implClass or a subtype
     * of it.
     */
    public Mapper[] getNodeObjectMapper(Class<? extends Node> implClass) {
        Iterator<Mapper> it = mappers.values().iterator();
        List<Mapper> result = new ArrayList<Mapper>();
        while (it.hasNext()) {
            final Mapper instantiator = it.next();
            if (implClass.isAssignableFrom(instantiator.getImplementationClass(null))) {
                result.add(instantiator);
            }
        }
        return result.toArray(new Mapper[result.size()]);
    }

    /**
     * Elements in the properties namespace never get a Node; other lookups use the local name
     * only, ignoring the namespace.
     */
    private Mapper findNodeObjectMapper(XML_element node) {
        final String namespaceUri = node.getNamespaceUri();
        if (namespaceUri != null && namespaceUri.equals(Namespace.properties)) {
            return null;
        }
        return mappers.get(node.getLocalName());
    }

    /**
     * The owner of the previous generation's entry with this node's key, or null.
     */
    public Node_base previous_instantiator(Node_base instantiator) {
        CacheElement element = previous_elements.get(instantiator.key());
        if (element != null) {
            return element.instantiator;
        }
        return null;
    }

    /**
     * Reuse requires a previous entry with the same key, the very same Mapper instance, and a
     * stored hash equal to this node's hash from its current XML. For example, one changed
     * attribute changes the serialized XML and so the hash, and the node is rebuilt.
     */
    public boolean recycling_element(Node_base instantiator) {
        final CacheElement recycled = previous_elements.get(instantiator.key());
        return recycled != null
                &&
                instantiator.mapper() == recycled.instantiator.mapper()
                &&
                recycled.instantiator.hash_code() == instantiator.next_hash_code();
    }

    public CacheElement recycle_element(Node_base instantiator) {
        Stopwatch timer = Stopwatch.emplace_started();
        try {
            // A node with hash_code 0 has not been built yet, so the hash comparison is skipped
            // and the key alone decides.
            if (instantiator.hash_code != 0) {
                if (!recycling_element(instantiator))
                    return null;
            }

            final CacheElement element = previous_elements.get(instantiator.key());
            if (element == null) {
                return null;
            }

            // The new node takes over the old object and hash, so its object() returns the reused
            // object without building.
            instantiator.object = element.instantiator.object;
            instantiator.hash_code = element.instantiator.hash_code;

            element.instantiator = instantiator;

            // Moving the entry from previous to current keeps it through the next reset, so it is
            // not disposed with the leftovers.
            current_elements.put(instantiator.key(), element);
            previous_elements.remove(instantiator.key());

            return element;
        } finally {
            if (timer.is_slow() && instantiator != null) {
                SystemUtil.logger.warning(String.format("Processor::recycle_element(%s)", instantiator) + timer);
            }
        }
    }

    public static Processor.CacheElement createCacheElement(Object object, Node_base instantiator) {
        return new Processor.CacheElement(object, instantiator);
    }
}
