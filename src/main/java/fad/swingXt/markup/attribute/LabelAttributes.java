package fad.swingXt.markup.attribute;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_label;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Connectors that apply the attributes of a label element to its JLabel.
 */
public class LabelAttributes {

	/**
	 * lineWrap="true" lets the text of a Swing_label wrap at the label's width.
	 */
	public static final Attr_connector lineWrapConnector = (node, name, value) -> {
		Object label = node.object();
		if (label instanceof Swing_label) {
			((Swing_label) label).setLineWrapEnabled(Types.bool(value));
		}
	};

	/**
	 * LEADING, TRAILING, CENTER, LEFT or RIGHT.
	 */
	public static final Attr_connector horizontalAlignmentConnector = (node, name, value) ->
			((JLabel) node.object()).setHorizontalAlignment(Types.decodeConstant(value));

	/**
	 * TOP, CENTER or BOTTOM.
	 */
	public static final Attr_connector verticalAlignmentConnector = (node, name, value) ->
			((JLabel) node.object()).setVerticalAlignment(Types.decodeConstant(value));

	/**
	 * The text attribute; it wins over the element's content, which the label node sets later
	 * only when there is content.
	 */
	public static final Attr_connector captionConnector = (node, name, value) ->
			((JLabel) node.object()).setText(value);

	/**
	 * The id of the component the label describes; its mnemonic moves the focus there. An id
	 * that names no component is ignored.
	 */
	public static final Attr_connector controlConnector = (node, name, value) -> {
		Node control = node.node_by_id(value);
		if (control != null && control.object() instanceof Component) {
			((JLabel) node.object()).setLabelFor((Component) control.object());
		}
	};

	/**
	 * The first character of the value becomes the displayed mnemonic.
	 */
	public static final Attr_connector mnemonicConnector = (node, name, value) -> {
		if (value.length() > 0) {
			((JLabel) node.object()).setDisplayedMnemonic(value.charAt(0));
		}
	};

	/**
	 * An icon location, or the id of an icon element; one that gives no icon leaves the label's.
	 */
	public static final Attr_connector iconConnector = (node, name, value) -> {
		Icon icon = Types.decodeIcon(value, node);
		if (icon != null) {
			((JLabel) node.object()).setIcon(icon);
		}
	};
}
