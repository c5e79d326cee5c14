/*
 * Base element for panel markup: instantiate builds a transparent Swing_panel whose layout comes
 * from createLayout, which gives FlowLayout unless a subclass overrides it. init adds an onclick
 * attribute and a horizontalScrollFill attribute. onclick installs a mouse listener that looks up
 * the named action in the UI document on each click and fires it. horizontalScrollFill with the
 * value fit makes the panel's scrollable width fit.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.Swing_panel;

import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JComponent;

import ixrerix.XML_element;

public abstract class Panel_node_base extends Container_node_base {
	/**
	 * Mouse listener that resolves its action by name at click time, so an action registered after
	 * the attribute was connected is still found; a name with no action makes the click do
	 * nothing.
	 */
	private static class OnClickMouseAdapter extends MouseAdapter {
		private final Node instantiator;
		private final String actionValue;
		private final JComponent panel;

		OnClickMouseAdapter(Node instantiator, String actionValue,
				JComponent panel) {
			this.instantiator = instantiator;
			this.actionValue = actionValue;
			this.panel = panel;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			Action action = ((Node_base) this.instantiator).ui_document()
					.get_action(actionValue);
			if (action != null) {
				// The event's source is the panel, and its command string is the action name.
				action.actionPerformed(new ActionEvent(this.panel,
						ActionEvent.ACTION_PERFORMED, actionValue));
			}
		}
	}

	public Panel_node_base(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	protected LayoutManager createLayout(JComponent obj) {
		return new FlowLayout();
	}

	@Override
	public JComponent instantiate() {
		Swing_panel p = new Swing_panel();
		// The layout is created with the new panel passed in before setLayout, so subclasses can
		// build layouts tied to that component.
		LayoutManager layout = createLayout(p);
		p.setLayout(layout);
		p.setOpaque(false);
		return p;
	}

	@Override
	public JComponent object() {
		return (JComponent) super.object();
	}

	@Override
	public void init() {
		super.init();
		register_connector("onclick", onClickConnector);
		register_connector("horizontalScrollFill", horizontalScrollFill);
	}

	public static final Attr_connector horizontalScrollFill = new Attr_connector() {

		@Override
		public void connect(Node instantiator, String infix, String value) {
			Swing_panel sc = (Swing_panel) instantiator.object();
			// Only fit or FIT is recognised; any other value, including Fit, leaves the width hint
			// unchanged.
			switch (value) {
			case "fit":
			case "FIT":
				sc.setScrollableWidthHint(Swing_panel.ScrollableSizeHint.FIT);
				break;
			}
		}
	};

	public static final Attr_connector onClickConnector = new Attr_connector() {
		@Override
		public void connect(Node instantiator, String infix, final String value) {
			final JComponent panel = (JComponent) instantiator.object();
			MouseListener[] listeners = panel.getMouseListeners();
			// replace any click handler installed earlier
			for (MouseListener listener : listeners) {
				if (listener instanceof OnClickMouseAdapter) {
					panel.removeMouseListener(listener);
				}
			}
			// Because removal is by type, at most one onclick listener stays attached, however
			// often the attribute is connected.
			panel.addMouseListener(new OnClickMouseAdapter(instantiator, value,
					panel));
		}
	};
}
