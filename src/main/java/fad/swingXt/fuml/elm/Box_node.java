/*
 * Lays out the component children of a "vbox" or "hbox" element with a Swing BoxLayout. Each child
 * is stretched across the cross axis and shares main-axis space by its flex weight. createLayout
 * installs the layout and makes one pass over the child elements. That pass sums the children's
 * flex values and records the largest cross-axis maximum size in three fields. The static
 * componentConnector reads those fields through the protected getters as each child is added, so
 * it relies on createLayout having run first; until then the fields are still zero.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.fuml.attr.Component_attributes;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BoxLayout;
import javax.swing.JComponent;

import ixrerix.XML_element;

@Deprecated
public class Box_node extends Panel_node_base {
	/**
	 * Widest maximum width among the children of a vbox. Every child's maximum width is set to it,
	 * so all children can stretch to the same width.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	/**
	 * Sum of the children's flex values. The connector divides by it for every flexible child.
	 */
	private int flexTotal = 0;

	public Box_node(XML_element n, Mapper map, Processor prc) {
		super(n, map, prc);
	}

	public void init() {
		super.init();
		// Drops the inherited margin and padding handlers and rebinds "margin" to the padding
		// attribute, so a margin on a box acts as inner padding while "padding" gets no connector
		// here.
		deregister_attr_connector("margin");
		deregister_attr_connector("padding");
		register_connector("margin", Component_attributes.padding);
	}

	protected int _getMaxWidth() {
		return maxWidth;
	}

	protected int _getOrientation() {
		// Any local name other than "vbox" (case-insensitive) counts as horizontal.
		return node().getLocalName().equalsIgnoreCase("vbox") ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS;
	}

	protected boolean use_min_height() {
		return true;
	}

	protected boolean use_min_width() {
		return true;
	}

	protected int _getMaxHeight() {
		return maxHeight;
	}

	protected int _getFlexTotal() {
		return flexTotal;
	}

	protected LayoutManager createLayout(JComponent comp) {
		LayoutManager ret = null;
		if (node().getLocalName().equalsIgnoreCase("vbox"))
			ret = new BoxLayout(comp, BoxLayout.Y_AXIS);
		else if (node().getLocalName().equalsIgnoreCase("hbox"))
			ret = new BoxLayout(comp, BoxLayout.X_AXIS);

		comp.setLayout(ret);

		// Only children whose node is a Component_node_base are counted. In a vbox, children with
		// maximum widths 120 and 300 give maxWidth 300; for any other name the largest maximum
		// height is tracked instead.
		for (XML_element e : child_nodes()) {
			Node n = processor().node(e);
			if (n instanceof Component_node_base) {
				Component_node_base c = (Component_node_base) n;
				JComponent child = (JComponent) c.object();
				/* is it element of box */
				flexTotal += c.flex_value();
				if (node().getLocalName().equalsIgnoreCase("vbox")) {
					Dimension d = child.getMaximumSize();
					maxWidth = Math.max(maxWidth, d.width);
				} else {
					Dimension d = child.getMaximumSize();
					maxHeight = Math.max(maxHeight, d.height);
				}
			}
		}
		return ret;
	}

	protected boolean is_attr_constrain(String a_name) {
		// flex and align are treated as layout constraints of the box, not as ordinary attributes.
		return "flex".equalsIgnoreCase(a_name) || "align".equalsIgnoreCase(a_name);
	}

	protected Component_connector component_connector() {
		return (Component_connector) componentConnector;
	}

	/**
	 * One stateless connector shared by every Box_node; per-box values come from the parent passed
	 * in.
	 */
	private static final Connector componentConnector = new Component_connector() {
		protected void _connect(Node a_node, Node a_child) {
			Box_node parent = (Box_node) a_node;
			Component_node_base child = (Component_node_base) a_child;
			Container box = (Container) a_node.object();
			JComponent comp = (JComponent) a_child.object();

			int maxWidth = parent._getMaxWidth();
			int maxHeight = parent._getMaxHeight();
			int flexTotal = parent._getFlexTotal();
			int orientation = parent._getOrientation();

			Dimension min = comp.getMinimumSize();
			Dimension pref = comp.getPreferredSize();
			Dimension max = comp.getMaximumSize();

			// -1 marks an unrecognized value. The align attribute is read from the parent box, so
			// one alignment applies to all of its children.
			float align = -1;
			String align_attr = parent.attr_val("align");
			if (align_attr.equalsIgnoreCase("start"))
				align = 0.0f;
			else if (align_attr.equalsIgnoreCase("center"))
				align = 0.5f;
			else if (align_attr.equalsIgnoreCase("end"))
				align = 1.0f;

			if (orientation == BoxLayout.Y_AXIS) {
				// In a vertical box the default horizontal alignment is 0, the leading edge; a
				// horizontal box defaults to 0.5, centered.
				comp.setAlignmentX(align == -1 ? 0 : align);
				int flex = child.flex_value();
				// A non-flex child gets its explicit height, or, when height() is -1 and
				// use_min_height holds, its preferred height as min and max, so it neither grows
				// nor shrinks along the axis.
				if (flex == 0) {
					int height = child.height();
					if (height == -1) {
						if (child.use_min_height()) {
							/* min point is getPreferredSize().height */
							min.setSize(min.width, pref.height);
							pref.setSize(pref.width, pref.height);
							max.setSize(maxWidth, pref.height);
						} else {
							max.setSize(maxWidth, max.height);
						}
					} else {
						min.setSize(min.width, height);
						pref.setSize(pref.width, height);
						max.setSize(maxWidth, height);
					}
				} else {
					int minHeight = child.min_height();
					if (minHeight == -1) {
						if (child.use_min_height()) {
							minHeight = pref.height;
							min.setSize(min.width, minHeight);
						}
					} else
						min.setSize(min.width, minHeight);

					int maxHeighti = child.max_height();
					if (maxHeighti == -1)
						maxHeighti = Integer.MAX_VALUE / flexTotal * flex;
					max.setSize(maxWidth, maxHeighti);
				}
			} else {
				comp.setAlignmentY(align == -1 ? 0.5f : align);
				int flex = child.flex_value();
				if (flex == 0) {
					int width = child.width();
					if (width == -1) {
						if (child.use_min_width()) {
							min.setSize(pref.width, min.height);
							pref.setSize(pref.width, pref.height);
							max.setSize(pref.width, maxHeight);
						} else {
							max.setSize(max.width, maxHeight);
						}
					} else {
						min.setSize(width, min.height);
						pref.setSize(width, pref.height);
						max.setSize(width, maxHeight);
					}
				} else {
					int minWidth = child.min_width();
					if (minWidth == -1) {
						if (child.use_min_width()) {
							minWidth = pref.width;
							min.setSize(minWidth, min.height);
						}
					} else
						min.setSize(minWidth, min.height);

					int maxWidthi = child.max_width();
					if (maxWidthi == -1)
						maxWidthi = Integer.MAX_VALUE / flexTotal * flex;
					max.setSize(maxWidthi, maxHeight);
				}
			}
			// The adjusted sizes are written back before add, so the layout sees them as soon as
			// the child joins the box.
			comp.setMinimumSize(min);
			comp.setPreferredSize(pref);
			comp.setMaximumSize(max);
			box.add(comp);
		}
	};
};
