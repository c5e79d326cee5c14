package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.fuml.Grammar;

import java.awt.Component;
import java.awt.Container;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JComponent;

import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * Base for nodes whose object holds child components. Every child element that maps to a
 * component node and has no connector of its own under its tag is handed to the connector of
 * component_connector(), which adds the child's component in the container's way (layout
 * constraints, tabs, pages). Action and ActionList children go to action_connector().
 */
public abstract class Container_node_base extends Component_node_base {

	/**
	 * Connects a child component to its container; subclasses write _connect. The connector is
	 * asked for once per pass over the children.
	 */
	public static abstract class Component_connector implements Connector {

		@Override
		public void connect(Node parent, Node child) {
			_connect(parent, child);
		}

		protected abstract void _connect(Node parent, Node child);

		/**
		 * The int value of an attribute, -1 when it is empty.
		 */
		protected int decodeInt(String value) {
			return Types.decodeInt(value);
		}
	}

	/**
	 * Puts an action child into the container component's ActionMap under its command; an action
	 * list puts each of its actions.
	 */
	protected static final Connector action_connector = (parent, child) -> {
		Object object = parent.object();
		Object action = child.object();
		if (!(object instanceof JComponent) || !(action instanceof Action)) {
			return;
		}
		JComponent component = (JComponent) object;
		if (action instanceof Swing_action_list) {
			for (Action each : (Swing_action_list) action) {
				put_action(component, each);
			}
		} else {
			put_action(component, (Action) action);
		}
	};

	private static void put_action(JComponent component, Action action) {
		Object key = action.getValue(Action.ACTION_COMMAND_KEY);
		if (key != null) {
			component.getActionMap().put(key, action);
		}
	}

	public Container_node_base(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	@Override
	public void init() {
		super.init();
		register_connector(Grammar.Action.tagname(), action_connector());
		register_connector(Grammar.ActionList.tagname(), action_connector());
	}

	/**
	 * Adds the child's component to the container in the container's own layout.
	 */
	private static final Component_connector add_connector = new Component_connector() {
		@Override
		protected void _connect(Node parent, Node child) {
			Object container = parent.object();
			Object component = child.object();
			if (container instanceof Container && component instanceof Component) {
				((Container) container).add((Component) component);
			}
		}
	};

	/**
	 * The connector for child components; null for a container that adds none.
	 */
	protected Component_connector component_connector() {
		return add_connector;
	}

	protected Connector action_connector() {
		return action_connector;
	}

	/**
	 * Whether an attribute of this container's children is a layout constraint of this container
	 * (such as GridPanel.Fill or flex) rather than a property of the child.
	 */
	protected boolean is_attr_constrain(String attr_name) {
		return false;
	}

	/**
	 * Children with a connector under their tag use it; other children that are components go to
	 * the component connector, unless a connector waits for their tag after the children.
	 */
	@Override
	protected boolean connect_children() {
		final Component_connector component_connector = component_connector();
		return doConnectNodes(Optional.of((child, connector) -> {
			if (connector != null) {
				connect(Container_node_base.this, child, connector);
			} else if (component_connector != null && child instanceof Component_node_base
					&& !connectors_after.containsKey(child.node().getLocalName())) {
				connect(Container_node_base.this, child, component_connector);
				report_unknown_attrs((Node_base) child);
			}
			return true;
		}));
	}

	/**
	 * Attributes of a child component that neither the child connects nor this container reads
	 * as a constraint are left alone; they are logged, as the processor does with anything it
	 * has no mapping for.
	 */
	private void report_unknown_attrs(Node_base child) {
		if (!Processor.logger.isLoggable(java.util.logging.Level.FINE)) {
			return;
		}
		for (XML_node attr : child.node().attributes()) {
			String name = attr.getLocalName();
			if (child.attr_connector(name) == null && !is_attr_constrain(name)) {
				Processor.logger.fine(String.format("%s: attribute %s is not connected", child.node().getLocalName(), name));
			}
		}
	}
}
