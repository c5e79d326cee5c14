/*
 * Builds INExtension objects lazily from an XML document and keeps them by id in a single shared
 * manager. load only stores the document. The first getObject for an id looks up the element with
 * that id, reads its class, cache flag and property children, and registers the result, so later
 * calls find it in the map. Properties are parsed recursively, so lists and maps can hold nested
 * property elements.
 */
package fad.extension;

import fad.lang.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * Manages extensions defined in an XML configuration document.
 */
public class INExtensionManager {
    private static final INExtensionManager INSTANCE = new INExtensionManager();
    private XmlDocument configuration;
    /**
     * Holds the extensions created from the document or registered with add; add replaces any
     * entry with the same id.
     */
    private final Map<String, INExtension> extensions = new HashMap<>();

    /**
     * Returns the shared manager.
     */
    public static INExtensionManager getInstance() {
        return INSTANCE;
    }

    public Object getObject(String id, Object[] args) {
        return getObject(id, args, true);
    }

    public Object getObject(String id) {
        return getObject(id, null, true);
    }

    /**
     * Applies the configured properties of the extension to the object.
     */
    public void setProperties(String id, Object bean) {
        // Uses only extensions already created or added; an id not yet requested through getObject
        // is not built here, and the call does nothing.
        INExtension extension = extensions.get(id);
        if (extension != null) extension.setProperties(bean);
    }

    /**
     * Returns the object of the extension.
     */
    public Object getObject(String id, boolean initialize) {
        return getObject(id, null, initialize);
    }

    /**
     * Returns the object of the extension, creating the extension from the configuration if needed.
     */
    public Object getObject(String id, Object[] args, boolean initialize) {
        try {
            INExtension extension = extensions.get(id);
            if (extension == null) extension = createExtension(id);
            // An id with no element in the document yields null rather than an error.
            if (extension == null) return null;
            return extension.getObject(args, initialize);
        } catch (ClassNotFoundException e) {
            // A class attribute that names an unknown class surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Register the extension.
     */
    public void add(INExtension extension) {
        extensions.put(extension.getId(), extension);
    }

    /**
     * Returns the extension.
     */
    public INExtension get(String id) {
        return extensions.get(id);
    }

    /**
     * Creates a property from the element.
     */
    protected INExtensionProperty createProperty(XML_element element) {
        INExtensionProperty property;
        String name = element.attr_val("name");
        String type = element.attr_val("type");
        // The trimmed text is used for extension, bool and string values; list and map children
        // keep their untrimmed text.
        String text = element.text().trim();
        if (type.equals("extension")) {
            // The text is the id of another extension, resolved each time the property's value is
            // read.
            property = new INExtensionProperty(name, INExtension.class, text);
        } else if (type.equals("list")) {
            List list = new ArrayList();
            for (XML_element child : element.child_elements()) {
                if ("property".equals(child.getLocalName())) {
                    list.add(createProperty(child));
                } else {
                    // Any other child element contributes its text as a plain string item.
                    list.add(child.text());
                }
            }
            property = new INExtensionProperty(name, List.class, list);
        } else if (type.equals("map")) {
            Map map = new LinkedHashMap();
            for (XML_element child : element.child_elements()) {
                if ("property".equals(child.getLocalName())) {
                    INExtensionProperty nestedProperty = createProperty(child);
                    // A nested property is keyed by its name attribute, and a plain child by its
                    // element name. A repeated key overwrites the earlier value but keeps its
                    // first position.
                    map.put(nestedProperty.getName(), nestedProperty);
                } else {
                    map.put(child.getLocalName(), child.text());
                }
            }
            property = new INExtensionProperty(name, Map.class, map);
        } else if (type.equals("bool")) {
            property = new INExtensionProperty(name, Boolean.class, Types.bool(text));
        } else {
            // Any other type value, including an unrecognized one, falls back to a string.
            property = new INExtensionProperty(name, String.class, text);
        }
        return property;
    }

    /**
     * Creates the extension.
     */
    private final INExtension createExtension(String id) throws ClassNotFoundException {
        INExtension extension = null;
        XML_element elementById = configuration.getElementById(id);
        if (elementById != null) {
            extension =
                    new INExtension(elementById.attr_val("id"),
                            Class.forName(elementById.attr_val("class")));
            extension.setCachingEnabled(Types.bool(elementById.attr_val("cache")));
            for (XML_element child : elementById.child_elements()) {
                if ("property".equals(child.getLocalName())) {
                    extension.addProperty(createProperty(child));
                }
            }
            // Registering here lets later lookups for this id skip the document.
            add(extension);
        }
        return extension;
    }

    /**
     * Sets the configuration document.
     */
    public void load(XmlDocument configuration) throws Exception {
        this.configuration = configuration;
    }
}
