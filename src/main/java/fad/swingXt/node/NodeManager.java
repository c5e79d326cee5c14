package fad.swingXt.node;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fad.swingXt.binding.data.Data_model;
import fad.util.Assert;

import managed_data.Managed_document;

/**
 * Makes the UI node of a domain object or data-model record: the node class registered for the
 * object's class (or its nearest registered superclass), else a {@link Managed_document_ui_node}
 * for a managed document.
 */
public class NodeManager {

	private static final NodeManager INSTANCE = new NodeManager();

	private final Map<Class<?>, Class<? extends UI_node_base>> mappings = new ConcurrentHashMap<>();

	public static NodeManager getInstance() {
		return INSTANCE;
	}

	public static UI_node_base getNodeForRecord(Data_model.Record record) {
		return getInstance().getNode(record);
	}

	/** Registers the node class made for objects of the domain class. */
	public void addMapping(Class<?> domainClass, Class<? extends UI_node_base> nodeClass) {
		mappings.put(domainClass, nodeClass);
	}

	private Class<? extends UI_node_base> node_class(Class<?> domainClass) {
		for (Class<?> c = domainClass; c != null; c = c.getSuperclass()) {
			Class<? extends UI_node_base> n = mappings.get(c);
			if (n != null)
				return n;
		}
		return null;
	}

	/** The node of the record: made from the record for its domain object's class. */
	public UI_node_base getNode(Data_model.Record record) {
		if (record == null)
			return null;
		Class<?> domainClass = record.getDomainObjectClass();
		if (domainClass == null && record.getDomainObject() != null)
			domainClass = record.getDomainObject().getClass();
		Class<? extends UI_node_base> nodeClass = domainClass != null ? node_class(domainClass) : null;
		if (nodeClass != null) {
			UI_node_base node = create(nodeClass, record);
			if (node != null)
				return node;
			if (record.getDomainObject() != null) {
				node = create(nodeClass, record.getDomainObject());
				if (node != null)
					return node;
			}
		}
		if (domainClass != null && Managed_document.class.isAssignableFrom(domainClass))
			return new Managed_document_ui_node(record);
		return null;
	}

	/** The node of the domain object, or null when none is registered for it. */
	public UI_node_base getNode(Object domainObject) {
		if (domainObject == null)
			return null;
		if (domainObject instanceof Data_model.Record)
			return getNode((Data_model.Record) domainObject);
		Class<? extends UI_node_base> nodeClass = node_class(domainObject.getClass());
		if (nodeClass != null) {
			UI_node_base node = create(nodeClass, domainObject);
			if (node != null)
				return node;
		}
		if (domainObject instanceof Managed_document)
			return new Managed_document_ui_node((Managed_document) domainObject);
		return null;
	}

	/** A node made by the node class's constructor that takes the argument, or null without one. */
	private static UI_node_base create(Class<? extends UI_node_base> nodeClass, Object arg) {
		Constructor<?> best = null;
		for (Constructor<?> c : nodeClass.getConstructors()) {
			Class<?>[] p = c.getParameterTypes();
			if (p.length == 1 && p[0].isInstance(arg)) {
				if (best == null || best.getParameterTypes()[0].isAssignableFrom(p[0]))
					best = c;
			}
		}
		if (best == null)
			return null;
		try {
			return (UI_node_base) best.newInstance(arg);
		} catch (ReflectiveOperationException e) {
			Assert.debug(e);
			return null;
		}
	}
}
