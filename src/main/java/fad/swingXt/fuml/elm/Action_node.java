/*
 * Builds the action for both Action and CompoundAction elements, and is_compound decides which
 * kind from the element's local name. instantiate picks the object, and init registers the shared
 * attribute connectors and then those only that kind takes. Apart from command, the attribute
 * connectors come from ActionAttributes.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.action.CompoundAction;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.ActionAttributes;

import javax.swing.Action;

import managed_data.Managed_ui_document;

import ixrerix.XML_element;

/**
 * Represents an &lt;Action&gt; node, and a &lt;CompoundAction&gt;, whose child actions run
 * together. The action's command is its command attribute; it is registered with the ui
 * document, where the document's components look it up.
 */
public class Action_node extends Node_base {

	public Action_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	/**
	 * Returns true only for CompoundAction; an Action element gets a plain Swing_action.
	 */
	protected boolean is_compound() {
		return Grammar.CompoundAction.tagname().equals(node().getLocalName());
	}

	@Override
	public Object instantiate() {
		return is_compound() ? new CompoundAction() : new Swing_action();
	}

	@Override
	public void init() {
		register_connector("command", commandConnector);
		register_connector("name", ActionAttributes.nameConnector);
		register_connector("tooltip", ActionAttributes.tooltipConnector);
		register_connector("image", ActionAttributes.imageConnector);
		register_connector("selectedImage", ActionAttributes.selectedImageConnector);
		register_connector("mnemonic", ActionAttributes.mnemonicConnector);
		register_connector("align", ActionAttributes.alignConnector);
		register_connector("async", ActionAttributes.asyncConnector);
		register_connector("disabled", ActionAttributes.disabledConnector);
		register_connector("selected", ActionAttributes.selectedConnector);
		// Only a compound action takes conditional and nested Action or CompoundAction children,
		// and only a plain one takes doCommand and update. On the other kind these names have no
		// connector.
		if (is_compound()) {
			register_connector("conditional", ActionAttributes.conditionalConnector);
			register_connector(Grammar.Action.tagname(), childActionConnector);
			register_connector(Grammar.CompoundAction.tagname(), childActionConnector);
		} else {
			register_connector("doCommand", ActionAttributes.doCommandConnector);
			register_connector("update", ActionAttributes.updateConnector);
		}
	}

	@Override
	protected void on_connected(boolean created) {
		super.on_connected(created);
		Managed_ui_document ui_document = ui_document();
		// No id is required here: every created action is added whenever a ui document exists.
		if (created && ui_document != null) {
			ui_document.addAction((Action) object());
		}
	}

	public static final Attr_connector commandConnector = (node, name, value) ->
			((Swing_action_base) node.object()).setActionCommand(value);

	/**
	 * Nested actions are added in the order the children are connected. The child's object is cast
	 * to Swing_action_base, the same type commandConnector casts both kinds to.
	 */
	private static final Connector childActionConnector = (parent, child) ->
			((CompoundAction) parent.object()).addAction((Swing_action_base) child.object());
}
