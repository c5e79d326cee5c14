/*
 * Base for markup nodes that create Swing components. It reads size and flex attributes as ints,
 * names the component from its id or name on connect, and copies property children into client
 * properties. For children of container nodes it also records a positional XPath. init registers
 * the shared attribute connectors plus child connectors for painters, property and Binding
 * elements; subclasses extend it after calling super and override hooks such as hasRepaintSupport
 * and use_min_height.
 */
package fad.swingXt.fuml.elm;

import com.jgoodies.common.base.Strings;

import fad.app.impl.Abstract_application_window;
import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.Swing_filter_field;
import fad.swingXt.binding.BindingUtils;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.Component_attributes;
import fad.util.Assert;

import fusion.lang.Objects;

import java.awt.Container;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

public abstract class Component_node_base extends Node_base {


	public static final String UNIQUE_PATH_PROPERTY = "__unique_xpath__";


	public Component_node_base(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor, true);
	}


	/**
	 * Returns 0 when the flex attribute is absent or empty. The size getters below return -1 in
	 * that case instead.
	 */
	protected int flex_value() {
		String value = attr_val("flex");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return 0;
	}


	protected boolean hasRepaintSupport() {
		return false;
	}


	/**
	 * When hasRepaintSupport is true, the component is handed to ui_document on every call to
	 * object(), not only the first.
	 */
	@Override
	public <T> T object() {
		T value = super.object();
		if (hasRepaintSupport()) {
			JComponent component = (JComponent) Objects.cast(value);
			ui_document().addForRepaintSupport(component);
		}
		return value;
	}


	protected int width() {
		String value = attr_val("width");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return -1; //ToDo should be "component has no width attr"
	}


	protected int min_width() {
		String value = attr_val("minWidth");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return -1; //ToDo should be "component has no min_width attr"
	}


	protected int max_width() {
		String value = attr_val("maxWidth");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return -1; //ToDo should be "component has no max_width attr"
	}


	protected int max_height() {
		String value = attr_val("maxHeight");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return -1; //ToDo should be "component has no max_height attr"
	}


	protected int min_height() {
		String value = attr_val("minHeight");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return -1; //ToDo should be "component has no min_height attr"
	}


	protected int height() {
		String value = attr_val("height");
		if (value.length() > 0) {
			return Types.decodeInt(value);
		}
		return -1; //ToDo should be "component has no height attr"
	}


	protected boolean use_min_width() {
		return false;
	}


	protected boolean use_min_height() {
		return false;
	}


	/**
	 * The id is preferred over the name for setName. Both attributes are still stored as client
	 * properties, even when empty.
	 */
	protected void on_connected(boolean created) {
		super.on_connected(created);

		if (object() instanceof JComponent) {
			JComponent component = (JComponent) object();
			String id = attr_val("id");
			String name = attr_val("name");
			if (!Strings.isEmpty(id)) {
				component.setName(id);
			} else if (!Strings.isEmpty(name)) {
				component.setName(name);
			}
			component.putClientProperty("name", name);
			component.putClientProperty("id", id);
			apply_properties(component);

			// On a recycled object, only painters marked with the "managed" property are removed.
			if (!created && object() instanceof Painter_support) {
				((Painter_support) object()).remove_all_painters(
						paint_delegate_base -> paint_delegate_base != null && paint_delegate_base.has_property("managed"));
			}
		}
	}


	/**
	 * Only the three JTabbedPane keys are converted, to Boolean, Integer and Color; every other
	 * property is stored as raw text. Example: tabSelectionHeight with text "2" stores the Integer
	 * 2.
	 */
	protected void apply_properties(JComponent component) {
		for (XML_node node : node().xpath("property")) {
			String key = ((XML_element) node).attr_val("name");
			Object value = node.text();
			switch (key) {
				case "JTabbedPane.showContentSeparator":
					value = Types.bool(value.toString());
					break;
				case "JTabbedPane.tabSelectionHeight":
					value = Types.decodeInt(value.toString());
					break;
				case "JTabbedPane.underlineColor":
					value = Types.decodeColor(value.toString());
					break;
				default:
					// nop
			}
			component.putClientProperty(key, value);
		}
	}


	/**
	 * Records the positional XPath only for non-container nodes whose parent is handled by a
	 * container node, then always connects attributes.
	 */
	public void connect_attrs(boolean isConnected) {
		if (!Container_node_base.class.isAssignableFrom(getClass())) {
			String xpath = Xml.unique_xpath(node());
			int last_slash = xpath.lastIndexOf("/");
			// Drops the last step of the unique XPath; with no slash, the whole XPath is used as
			// the parent path.
			String parent_xpath = xpath.substring(0, last_slash == -1 ? xpath.length() : last_slash);

			XML_element my_parent = (XML_element) node().parent();
			if (my_parent != null) {
				Node parent_node = processor().node(my_parent);
				if (parent_node != null && Container_node_base.class.isAssignableFrom(parent_node.getClass())) {
					List children = my_parent.child_elements();
					int index = 1;
					for (int i=0;i<children.size();i++) {
						if (((XML_element) children.get(i)).isSame(node())) {
							index = i+1;
							break;
						}
					}

					String self_xpath = String.format("%s/*[%d]", parent_xpath, index);
					if (object() instanceof JComponent) {
						((JComponent) object()).putClientProperty(UNIQUE_PATH_PROPERTY, self_xpath);
					}
				}
			}
		}

		super.connect_attrs(isConnected);
	}


	public void on_should_connect() {
		//nop
	}


	public void init() {
		register_connector("path", Component_attributes.pathConnector);
		register_connector("autosubmit", Component_attributes.autosubmitConnector);
		register_connector("background", Component_attributes.background);
		register_connector("cursor", Component_attributes.cursorConnector);
		register_connector("foreground", Component_attributes.foreground);
		register_connector("minWidth", Component_attributes.minWidthConnector);
		register_connector("maxWidth", Component_attributes.maxWidthConnector);
		register_connector("minHeight", Component_attributes.minHeightConnector);
		register_connector("maxHeight", Component_attributes.maxHeightConnector);
		register_connector("prefHeight", Component_attributes.prefHeightConnector);
		register_connector("prefWidth", Component_attributes.prefWidthConnector);
		register_connector("nextFocus", Component_attributes.nextFocusableComponentConnector);
		register_connector("disabled", Component_attributes.disabledConnector);
		register_connector("visible", Component_attributes.visibleConnector);
		register_connector("transparent", Component_attributes.transparentConnector);
		register_connector("tooltip", Component_attributes.toolTipConnector);
		register_connector("margin", Component_attributes.margin);
		register_connector("padding", Component_attributes.padding);
		register_connector("focusable", Component_attributes.focusableConnector);
		register_connector("fontFamily", Component_attributes.fontFamilyConnector);
		register_connector("fontSize", Component_attributes.fontSizeConnector);
		register_connector("fontWeight", Component_attributes.fontWeightConnector);
		register_connector("border", Component_attributes.borderConnector);
		// Text, Rectangle, Image and SimpleGradient children all go through painter_connector.
		register_connector(Grammar.Text.tagname(), painter_connector, true);
		register_connector(Grammar.Rectangle.tagname(), painter_connector, true);
		register_connector(Grammar.Image.tagname(), painter_connector, true);
		register_connector(Grammar.SimpleGradient.tagname(), painter_connector, true);
		register_connector("property", property);
		register_connector("Binding", bindingConnector, true);
	}

	
	/**
	 * Looks up the target node by the binding's target id. If it is missing, the binding is logged
	 * and skipped instead of failing.
	 */
	private static final Connector bindingConnector = (node,binding) -> {
		JComponent component = (JComponent) node.object();
		String source_path = binding.attr_val("path");
		String target_path = binding.attr_val("targetPath");
		String target_id = binding.attr_val("target");
		Node target_node = node.node_by_id(target_id);
		if (target_node == null) {
			Assert.debug("target "+target_id+" not found");
			return;
		}
		BindingUtils.bind(component, source_path, target_node.object(), target_path);
	};


	/**
	 * Values are always stored as raw text. For application windows, apple.awt.documentModalSheet
	 * goes on the JDialog root pane, and other names go on the window component if it is a
	 * JComponent.
	 */
	private static final Connector property = (node,property_node) -> {
		String name = property_node.attr_val("name");
		String value = property_node.node().text();

		if (node.object() instanceof Abstract_application_window) {
			Container component = ((Abstract_application_window) node.object()).getComponent();
			if ("apple.awt.documentModalSheet".equals(name)) {
				if (component instanceof JDialog) {
					((JDialog) component).getRootPane().putClientProperty(name, value);
				}
			} else {
				if (component instanceof JComponent) {
					((JComponent) component).putClientProperty(name, value);
				}
			}
		} else {
			JComponent component = (JComponent) node.object();
			// Filter fields also get the property on their editor, as well as on the component
			// itself.
			if (component instanceof Swing_filter_field) {
				((Swing_filter_field) component).getEditor().putClientProperty(name, value);
			}
			component.putClientProperty(name, value);
		}
	};


	/**
	 * The layer attribute takes precedence over zIndex. For Painter_support, named layers map to
	 * constants, any other value is decoded as an int, and an empty value means background.
	 * Example: an empty layer with zIndex "5" calls setPainter(5, painter).
	 */
	private static final Connector painter_connector = (node,painter_node) -> {
		JComponent component = (JComponent) node.object();

		String z_index = painter_node.attr_val("zIndex");
		String layer = painter_node.attr_val("layer");
		String paint_layer = layer.isEmpty() ? z_index : layer;

		Paint_delegate_base painter = (Paint_delegate_base) painter_node.object();

		if (component instanceof Painter_support) {
			int layer_value = Paint_delegate_support_default.BACKGROUND_LAYER;
			if (!paint_layer.isEmpty()) {
				switch (paint_layer) {
					case "component":
						layer_value = Paint_delegate_support_default.COMPONENT_LAYER;
						break;
					case "foreground":
						layer_value = Paint_delegate_support_default.FOREGROUND_LAYER;
						break;
					case "background":
						layer_value = Paint_delegate_support_default.BACKGROUND_LAYER;
						break;
					default:
						layer_value = Types.decodeInt(paint_layer);
				}
			}
			((Painter_support) component).setPainter(layer_value, painter);
		} else if (component instanceof Paint_delegate_support) {
			// Paint_delegate_support accepts only the background and foreground names; any other
			// value, including empty, is ignored.
			switch (paint_layer) {
				case "background":
					((Paint_delegate_support) component).setBackgroundPaintDelegate(painter);
					break;
				case "foreground":
					((Paint_delegate_support) component).setForegroundPaintDelegate(painter);
					break;
			}
		}
	};

}
