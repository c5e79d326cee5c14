/*
 * Creates a Swing_titled_separator whose title is the element's text content. Its horizontal
 * alignment comes from the align attribute.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_titled_separator;

import ixrerix.XML_element;

public class TitledSeparatorElement extends Component_node_base {

	public TitledSeparatorElement(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		return new Swing_titled_separator();
	}
	@Override public void init() {
		super.init();
		register_connector("align", alignConnector);
	}

	/**
	 * The title is read again from the element text each time the node connects.
	 */
	@Override public void on_connected(boolean created) {
		final Swing_titled_separator separator = (Swing_titled_separator) this.object();
		separator.setTitle(this.node().text());
	}

	public static final Attr_connector alignConnector = new Attr_connector() {

		@Override public void connect(Node elem, String att, String att_val) {
			final Swing_titled_separator separator = (Swing_titled_separator) elem.object();
			// The align value is turned into an int constant by Types.decodeConstant before it
			// reaches setHorizontalAlignment.
			separator.setHorizontalAlignment(Types.decodeConstant(att_val));

		}
	};
}
