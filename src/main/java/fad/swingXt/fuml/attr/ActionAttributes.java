/*
 * Applies markup attribute values to Swing Action objects. Each public constant is an
 * Attr_connector whose connect method casts the node's object to Action or a narrower action type,
 * parses the string value and sets one property. The connectors share no state. Apart from
 * selectedConnector, each casts unchecked, so a node object of the wrong type raises
 * ClassCastException.
 */
package fad.swingXt.fuml.attr;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import fad.lang.Resources;
import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.action.CompoundAction;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.awt.Image;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import ixrerix.XML_element;

public class ActionAttributes extends Types {
	/**
	 * The value is inverted, so "true" disables the action and "false" enables it.
	 */
	public static final Attr_connector disabledConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			((Action) node.object()).setEnabled(!Types.bool(value));
		}
	};

	public static final Attr_connector selectedConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			Action action = (Action) node.object();
			// Actions that are not Swing_action_base are skipped silently. Otherwise the action is
			// made a state action before its selected flag is set.
			if (action instanceof Swing_action_base) {
				((Swing_action_base) action).setStateAction();
				((Swing_action_base) action).setSelected(Types.bool(value));
			}
		}
	};

	public static final Attr_connector tooltipConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			((Swing_action_base) node.object()).putValue(Action.SHORT_DESCRIPTION, value);
		}
	};

	public static final Attr_connector alignConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			((Swing_action_base) node.object()).setAlignment(Types.decodeConstant(value));
		}
	};

	/**
	 * Resolves the value either as a file path or as an element id. For example, "icons/save.svg"
	 * becomes a 22x22 SVG icon, "icons/save.png" is loaded through Resources, and "saveIcon" is
	 * looked up by id in the owning document. If nothing resolves, setSmallIcon(null) still runs
	 * and clears any earlier icon.
	 */
	public static final Attr_connector imageConnector = (node, name, value) -> {
		Swing_action_base act = (Swing_action_base) node.object();
		// Solve the icon
		Icon icon = null;
		// Both a dot and a slash are needed for a path, so a bare "save.png" falls through to the
		// identifier lookup.
		if (value.contains(".") && value.contains("/")) {
			// Is filename
			if (value.endsWith(".svg")) {
				// Use SVG loader
				icon = new FlatSVGIcon(value, 22, 22);
			} else {
				Image img = Resources.getImage(ActionAttributes.class, value);
				if (img != null) {
					icon = new ImageIcon(img);
				}
			}
		} else {
			// Is identifier
			XML_element identifiedNode = node.node().owner_document().getElementById(value);
			if (identifiedNode != null) {
				// The processor yields the object built for that element, and it is used only when
				// it is an Icon.
				Object identifiedObject = node.processor().getObject(identifiedNode);
				if (identifiedObject instanceof Icon)
					icon = (Icon) identifiedObject;
			}
		}
		act.setSmallIcon(icon);
	};

	public static final Attr_connector selectedImageConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			((Swing_action_base) node.object()).setSmallSelectedIcon(SystemUtil.createImageIcon(ActionAttributes.class, value));
		}
	};

	public static final Attr_connector mnemonicConnector = new Attr_connector() {
		public void connect(Node node, String name, String mnemonic) {
			Action action = (Action) node.object();
			// The mnemonic is the character code of the upper-cased first character, so "S" or "s"
			// gives 83. An empty value throws StringIndexOutOfBoundsException.
			int i_mn = (int) Character.toUpperCase(mnemonic.charAt(0));
			// The int is autoboxed to an Integer for the MNEMONIC_KEY property.
			action.putValue(Action.MNEMONIC_KEY, i_mn);
		}
	};

	public static final Attr_connector doCommandConnector = new Attr_connector() {
		public void connect(Node node, String name, String comm) {
			Swing_action action = (Swing_action) node.object();
			action.setDoCommand(comm);
		}
	};

	public static final Attr_connector nameConnector = new Attr_connector() {
		public void connect(Node node, String name, String nam) {
			Action act = (Action) node.object();
			// When Strings.isEmpty reports the value as empty, NAME is set to null rather than to
			// the empty value.
			if (!Strings.isEmpty(nam)) {
				act.putValue(Action.NAME, nam);
			} else
				act.putValue(Action.NAME, null);
		}
	};

	public static final Attr_connector conditionalConnector = new Attr_connector() {
		public void connect(Node n, String name, String val) {
			// This attribute requires a CompoundAction node object.
			CompoundAction ca = (CompoundAction) n.object();
			ca.setConditional(Types.bool(val));
		}
	};

	public static final Attr_connector asyncConnector = new Attr_connector() {

		@Override
		public void connect(Node n, String name, String val) {
			Swing_action_base ca = (Swing_action_base) n.object();
			ca.setAsyncExecutionEnabled(Types.bool(val));
		}
	};

	public static final Attr_connector updateConnector = new Attr_connector() {

		@Override
		public void connect(Node n, String name, String val) {
			// This attribute requires the full Swing_action type, not just Swing_action_base.
			Swing_action ca = (Swing_action) n.object();
			ca.setUpdateEnabled(Types.bool(val));
		}
	};
}
