/*
 * Builds a Swing_button and configures it each time it is connected. Configuration runs base
 * setup, drops stale popup handlers and applies the action factory. It then connects at most one
 * action list and one action child, applies disabled, text and tooltip, and finally the optional
 * ellipsis sizing. Icon and ArrowIcon children set the button's icon, and most attributes are
 * delegated to ButtonAttributes connectors registered in init. The whole connection step is timed
 * and logged as a warning when the stopwatch reports it as slow for rendering.
 */
package fad.swingXt.fuml.elm;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_button;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.ButtonAttributes;
import fad.swingXt.fuml.attr.Component_attributes;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

import ixrerix.XML_element;

public class Button_node extends Component_node_base {
	public Button_node(XML_element node,
					   Mapper map,
					   Processor prc) {

		super(node, map, prc);
	}

	public Object instantiate() {
		return new Swing_button();
	}

	public void on_connected(boolean created) {
		Stopwatch profiling = Stopwatch.emplace_started();
		try {
			AbstractButton button = (AbstractButton) object();

			super.on_connected(created);

			/* drop popup handlers before the button is configured again */
			ActionListener[] listeners = button.getActionListeners();
			// getActionListeners returns an array, so listeners can be removed while looping over
			// it.
			for (ActionListener l : listeners) {
				if (l instanceof Swing_action_factory.PopupHandler) {
					button.removeActionListener(l);
				}
			}

			Swing_action_factory.getInstance().configureButton(button);

			// An ActionList child clears any direct action and attaches a menu of its actions to
			// the button.
			XML_element action_list = (XML_element) node(Grammar.ActionList.tagname());
			if (action_list != null) {
				Node _n = this.processor().node(action_list);
				action_list_connector.connect(this, _n);
			}
			{
				/* <CompoundAction> */
				/* <Action> */
				/* <ActionList> */
				Iterator i = node().element_iterator();
				// Only the first child whose node is an Action_node is connected; any later ones
				// are ignored. This runs after the action list, so a plain action set here is
				// applied last.
				while (i.hasNext()) {
					XML_element c = (XML_element) i.next();
					Node _n = this.processor().node(c);
					if (_n instanceof Action_node) {
						action_connector.connect(this, _n);
						break;
					}
				}
			}

			connect_attr("disabled", Component_attributes.disabledConnector);

			XML_element self = node();
			String text = self.attr_val("text");

			// With no text attribute, a caption is derived by Label_node.createText only when the
			// element has no CompoundAction, Action, ActionList or property child.
			if (text.isEmpty()) {
				if (self.xpath_node("CompoundAction|Action|ActionList|property") == null) {
					text = Label_node.createText(this);
				}
			}

			// Empty text is never set, so a label already supplied by an action is not blanked.
			if ((text != null) && (!text.isEmpty())) {
				button.setText(text);
			}

			String toolTip = self.attr_val("tooltip");
			if (toolTip != null && !toolTip.isEmpty()) {
				button.setToolTipText(toolTip);
			}

			apply_ellipsis(button);

		} finally {
			if (profiling.is_slow_for_rendering()) {
				SystemUtil.logger.warning("Button_node::on_connected" + profiling);
			}
		}
	}

	private boolean ellipsis_enabled() {
		// Returns true when the "ellipsis" attribute is false or missing, so apply_ellipsis does
		// its work only for ellipsis="true".
		return !Types.bool(this.attr_val("ellipsis"), false);
	}

	private void apply_ellipsis(AbstractButton button) {
		if (ellipsis_enabled()) {
			return;
		}

		// The minimum width drops to 0 while the preferred height is kept, so layouts may squeeze
		// the button. The same Dimension is stored under both client properties, and a null
		// preferred size gives height 0.
		Dimension pref = button.getPreferredSize();
		Dimension min = new Dimension(0, pref != null ? pref.height : 0);
		button.setMinimumSize(min);
		button.putClientProperty("minimum_size", min);
		button.putClientProperty("minimum_size_plain", min);

		// A button that may be clipped shows its full text as a tooltip unless it already has one.
		String toolTip = button.getToolTipText();
		if ((toolTip == null || toolTip.isEmpty())) {
			String text = button.getText();
			if (text != null && !text.isEmpty()) {
				button.setToolTipText(text);
			}
		}
	}

	public void init() {
		super.init();

		register_connector(Grammar.Icon.tagname(), icon_connector);
		register_connector(Grammar.ArrowIcon.tagname(), icon_connector);
		register_connector("command", ButtonAttributes.commandConnector);
		register_connector("borderless", ButtonAttributes.borderlessConnector);
		register_connector("rolloverForeground", ButtonAttributes.rolloverForegroundConnector);
		register_connector("rolloverBackground", ButtonAttributes.rolloverBackgroundConnector);
		register_connector("group", ButtonAttributes.groupConnector);
		register_connector("halign", ButtonAttributes.halignConnector);
		register_connector("valign", ButtonAttributes.valignConnector);
		register_connector("mnemonic", ButtonAttributes.mnemonicConnector);
		register_connector("rollOverIcon", ButtonAttributes.rollOverIconConnector);
		register_connector("icon", ButtonAttributes.iconConnector);
	}

	/**
	 * Shared by Icon and ArrowIcon children; whichever connects last sets the icon.
	 */
	private final static Connector icon_connector = (node, child) -> {
		AbstractButton button = (AbstractButton) node.object();
		Icon icon = (Icon) child.object();
		button.setIcon(icon);
	};

	private final static Connector action_list_connector = (node, child) -> {
		AbstractButton button = (AbstractButton) node.object();
		List actions = (List) child.object();
		button.setAction(null);
		Application.getInstance().getActionFactory().attachMenuToButton(button, actions);
	};

	private final static Connector action_connector = (node, child) -> {
		AbstractButton button = (AbstractButton) node.object();
		Action act = (Action) child.object();
		button.setAction(null);
		button.setAction(act);
	};

	protected boolean use_min_height() {
		return true;
	}

	protected boolean use_min_width() {
		// Is false exactly when ellipsis="true", so the button's width may then shrink below its
		// preferred width.
		return ellipsis_enabled();
	}
};
