package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_label;

import java.awt.Dimension;

import javax.swing.SwingConstants;

import ixrerix.XML_element;

/**
 * Represents an &lt;AmountLabel&gt; node: a label for a count or an amount, right aligned so the
 * digits line up.
 */
public class Amount_label_node extends Label_node {

	/**
	 * A right aligned label; a compact one is only as wide as its text, so it fits into the
	 * trailing space of a text field.
	 */
	public static class Amount_label extends Swing_label {
		private final boolean compact;

		public Amount_label(boolean compact) {
			this.compact = compact;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		public Dimension getMaximumSize() {
			return compact ? getPreferredSize() : super.getMaximumSize();
		}
	}

	public Amount_label_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	@Override
	public Object instantiate() {
		return new Amount_label(false);
	}
}
