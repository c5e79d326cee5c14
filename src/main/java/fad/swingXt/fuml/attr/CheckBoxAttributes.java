package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import fusion.lang.Strings;

import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * Provides attributes for {@link JCheckBox}es. These attributes will be added
 * to any check box in an UI from <b>MnFUML</b>
 */
public class CheckBoxAttributes {

	/**
	 * Groups are shared by name across every check box, and entries are never removed. A name
	 * reused in another UI therefore joins the same group.
	 */
	private static final HashMap<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();

	/**
	 * Sets the caption of a check box
	 */
	public static final Attr_connector captionConnector = new Attr_connector() {

		public void connect(Node n, String name, String caption) {
			final JCheckBox c = (JCheckBox) n.object();
			// A caption that is empty or only whitespace clears the text. A null caption would
			// throw at trim().
			if (Strings.isEmpty(caption.trim())) {
				caption = null;
			}
			c.setText(caption);
		}
	};

	/**
	 * Sets an image for the check box (if no image for selected and rollover is
	 * set, this will be used for all states).
	 */
	public static final Attr_connector imageConnector = new Attr_connector() {

		public void connect(Node n, String name, String location) {
			// If the location cannot be decoded to an icon, the current icon is kept.
			final Icon i = Types.decodeIcon(location, n);
			if (i != null) {
				final JCheckBox cb = (JCheckBox) n.object();
				cb.setIcon(i);
			}
		}
	};

	/**
	 * Sets a rollover icon to the check box.
	 */
	public static final Attr_connector rolloverImageConnector = new Attr_connector() {

		public void connect(Node n, String name, String location) {
			// If the location cannot be decoded, the current rollover icon is kept.
			final Icon i = Types.decodeIcon(location, n);
			if (i != null) {
				final JCheckBox cb = (JCheckBox) n.object();
				cb.setRolloverIcon(i);
			}
		}
	};

	/**
	 * Sets an icon for the state the check box is selected.
	 */
	public static final Attr_connector selectedImageConnector = new Attr_connector() {

		public void connect(Node n, String name, String location) {
			// If the location cannot be decoded, the current selected icon is kept.
			final Icon i = Types.decodeIcon(location, n);
			if (i != null) {
				final JCheckBox cb = (JCheckBox) n.object();
				cb.setSelectedIcon(i);
			}
		}
	};

	public static final Attr_connector horizontalAlignConnector = new Attr_connector() {

		public void connect(Node n, String name, String align) {
			final JCheckBox cb = (JCheckBox) n.object();
			cb.setHorizontalAlignment(Types.decodeConstant(align));
		}
	};

	public static final Attr_connector vTextPos = new Attr_connector() {

		public void connect(Node n, String name, String pos) {
			final JCheckBox cb = (JCheckBox) n.object();
			final int p = Types.decodeConstant(pos);
			cb.setVerticalTextPosition(p);
		}
	};

	public static final Attr_connector hTextPos = new Attr_connector() {

		public void connect(Node n, String name, String pos) {
			final JCheckBox cb = (JCheckBox) n.object();
			final int p = Types.decodeConstant(pos);
			cb.setHorizontalTextPosition(p);
		}
	};

	/**
	 * Sets the selected state of the check box.
	 */
	public static final Attr_connector selected = new Attr_connector() {

		public void connect(Node n, String name, String val) {
			final JCheckBox cb = (JCheckBox) n.object();
			cb.setSelected(Types.bool(val, false));
		}
	};

	/**
	 * Defines the vertical alignment of text and images for the check box.
	 */
	public static final Attr_connector verticalAlignConnector = new Attr_connector() {

		public void connect(Node n, String name, String align) {
			final JCheckBox cb = (JCheckBox) n.object();
			final int alignment = Types.decodeConstant(align);
			cb.setVerticalAlignment(alignment);
		}
	};

	/**
	 * Puts the check box into a button group referenced with a command in an
	 * attribute.
	 */
	public static final Attr_connector groupConnector = new Attr_connector() {

		public void connect(Node n, String name, String group) {
			final JCheckBox cb = (JCheckBox) n.object();
			ButtonGroup bg = CheckBoxAttributes.buttonGroups.get(group);
			// The first use of a group name creates the group; every later check box with that
			// name is added to the same one.
			if (bg == null) {
				bg = new ButtonGroup();
				CheckBoxAttributes.buttonGroups.put(group, bg);
			}
			bg.add(cb);
		}
	};
}
