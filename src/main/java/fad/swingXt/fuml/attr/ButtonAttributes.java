/*
 * Adds markup attribute connectors for AbstractButton and Swing_button: mnemonic, borderless look,
 * icons, rollover colours, alignment, button groups, command binding and formatter printing. Each
 * connector casts the node's object to the button type it needs and applies the parsed value. The
 * static groups map is the only state shared across all connectors, so buttons named with the same
 * group join one ButtonGroup. The command and formatter connectors reach the node's UI document
 * through its processor, so they need nodes and processors of the managed document types.
 */
package fad.swingXt.fuml.attr;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_button;
import fad.swingXt.action.Action_controller;
import fad.swingXt.fuml.elm.Component_node_base;
import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.collect.Maps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

import managed_data.Managed_ui_document;
import managed_data.gui.action.Managed_action;

import net.evvemex.ida.gui.IDAButtonGroup;
import net.evvemex.ida.gui.Managed_document_action_controller;
import net.evvemex.idif.NativeServiceManager;

public class ButtonAttributes extends fad.swingXt.markup.attribute.ButtonAttributes {

	/**
	 * Maps group names to ButtonGroups and is built with weakValues(). Each member button also
	 * holds its group in the "IDAButtonGroup.identifier" client property.
	 */
	private static final Map groups = Maps.factory().weakValues().makeMap();

	public static final Attr_connector mnemonicConnector = new Attr_connector() {

		public void connect(Node node, String name, String value) {
			final AbstractButton button = (AbstractButton) node.object();
			// An empty value is ignored. setMnemonic(char) upper-cases 'a' to 'z', so "s" gives
			// 'S'.
			if (value.length() > 0) {
				final char mnemonic = value.charAt(0);
				button.setMnemonic(mnemonic);
			}
		}

	};

	public static final Attr_connector borderlessConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			final AbstractButton button = (AbstractButton) node.object();
			// A false value leaves the button unchanged and does not restore an earlier look.
			if (Types.bool(value)) {
				final Border border = new EmptyBorder(0, 0, 0, 0);
				// The font is read before setUI and reapplied afterwards, so the button keeps it
				// through the UI swap.
				final Font font = button.getFont();
				button.setUI(new BasicButtonUI());
				button.setFont(font);
				button.setContentAreaFilled(false);
				button.setBorderPainted(false);
				button.setBorder(border);
			}
		}
	};

	public static final Attr_connector iconConnector = new Attr_connector() {

		public void connect(final Node node, final String name, final String value) {
			AbstractButton b = (AbstractButton) node.object();
			Image img = SystemUtil.createImage(this, value);
			BufferedImage bim = SystemUtil.toBufferedImage(img);
			b.setIcon(new ImageIcon(bim));
		}
	};

	public static final Attr_connector rolloverForegroundConnector = new Attr_connector() {

		public void connect(final Node node, final String name, final String value) {
			Swing_button jc = (Swing_button) node.object();
			Color c = Types.decodeColor(value);
			jc.setRolloverForeground(c);
		}
	};

	public static final Attr_connector rolloverBackgroundConnector = new Attr_connector() {

		public void connect(final Node node, final String name, final String value) {
			Swing_button jc = (Swing_button) node.object();
			Color c = Types.decodeColor(value);
			jc.setRolloverBackground(c);
		}
	};

	public static final Attr_connector rollOverIconConnector = new Attr_connector() {

		public void connect(final Node node, final String name, final String value) {
			AbstractButton b = (AbstractButton) node.object();
			// The icon is resolved relative to the button's runtime class. Rollover is enabled
			// first so that the rollover icon actually shows.
			final Icon icon = SystemUtil.createIcon(b.getClass(), value);
			b.setRolloverEnabled(true);
			b.setRolloverIcon(icon);
		}
	};

	public static final Attr_connector groupConnector = new Attr_connector() {

		@Override
		public void connect(Node node, String name, String groupName) {
			AbstractButton button = (AbstractButton) node.object();
			// Example: the first button with group "g1" misses the map. If it has no
			// client-property group, a new IDAButtonGroup("g1") is created, stored on the button
			// and registered under "g1". A later "g1" button then hits the map and joins the same
			// group. A group already on the button's client property is reused and registered
			// under this name.
			ButtonGroup group = (ButtonGroup) groups.get(groupName);
			// Find existing group.
			if (group == null) {
				// Check for existing group.
				// If available use that, instead of creating a new one.
				group = (ButtonGroup) button.getClientProperty("IDAButtonGroup.identifier");
				if (group == null) {
					group = new IDAButtonGroup(groupName);
					// Set the new group to the button.
					button.putClientProperty("IDAButtonGroup.identifier", group);
				}
				group.add(button);
				groups.put(groupName, group);
			} else {
				button.putClientProperty("IDAButtonGroup.identifier", group);
				group.add(button);
			}
		}
	};

	public static final Attr_connector verticalTextPositionConnector = new Attr_connector() {

		@Override
		public void connect(Node node, String name, String value) {
			int valign = Types.decodeConstant(value);
			AbstractButton ab = (AbstractButton) node.object();
			ab.setVerticalTextPosition(valign);
		}
	};

	public static final Attr_connector valignConnector = new Attr_connector() {

		@Override
		public void connect(Node node, String name, String value) {
			int valign = Types.decodeConstant(value);
			AbstractButton ab = (AbstractButton) node.object();
			ab.setVerticalAlignment(valign);
		}
	};

	public static final Attr_connector halignConnector = new Attr_connector() {

		@Override
		public void connect(Node node, String name, String value) {
			int valign = Types.decodeConstant(value);
			AbstractButton ab = (AbstractButton) node.object();
			ab.setHorizontalAlignment(valign);
		}
	};

	public static final Attr_connector commandConnector = new Attr_connector() {
		@Override
		public void connect(Node node, String name, String value) {
			AbstractButton ab = (AbstractButton) node.object();
			Application app = Application.getInstance();
			// Without an Application instance the attribute does nothing.
			if (app != null) {
				ab.setActionCommand(value);
				// The node must be a Component_node_base, and the action is bound to its UI
				// document.
				Managed_action action = new Managed_action(((Component_node_base) node).ui_document());
				action.setActionCommand(value);
				Action_controller controller = Managed_document_action_controller.getController(((Managed_ui_document.MnMarkup) node.processor()).getUiDocument());
				// The controller is attached only when it already holds an action for this
				// command. Otherwise the Managed_action is installed without one.
				if (controller.hasAction(action.getActionCommand())) {
					action.setController(controller);
				}
				ab.setAction(action);
			}
		}
	};

	public static final Attr_connector formatterConnector = new Attr_connector() {

		// Overwritten by each connect call. Each PrintActionListener copies the current value when
		// it is constructed, so it keeps the document from its own connect call.
		protected Managed_ui_document parser;

		class PrintActionListener implements ActionListener {

			private final String formatterName;

			private final Managed_ui_document document;

			public PrintActionListener(final String formatterName) {
				this.formatterName = formatterName;
				this.document = parser;
			}

			public void actionPerformed(final ActionEvent e) {
				try {
					// The MN document is transformed, then the UI document. Only if checkComplete,
					// given the clicked component, passes is the named formatter rendered and the
					// resulting file opened with the native launch service.
					document.getMNDocument().transform();
					document.transform(true);
					final boolean complete = document.checkComplete((Component) e.getSource());
					if (complete) {
						final File f = document
								.getMNDocument()
								.configuration()
								.getFormatter(formatterName)
								.render(document, null);
						NativeServiceManager.getServiceManager().getLaunchService().open(f.getAbsolutePath());
					}
				} catch (final Exception ex) {
					// Any failure, including a missing formatter, goes to Assert.debug and is not
					// rethrown.
					Assert.debug(ex);
				}
			}

		}

		public void connect(final Node node, final String name, final String value) {
			AbstractButton b = (AbstractButton) node.object();
			// The processor here must be a Managed_processor, whereas commandConnector casts to
			// MnMarkup.
			this.parser = ((Managed_ui_document.Managed_processor) node.processor()).getUiDocument();
			b.setActionCommand(value);
			b.addActionListener(new PrintActionListener(value));
		}

	};
}
