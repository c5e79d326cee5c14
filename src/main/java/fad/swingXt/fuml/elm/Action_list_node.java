/*
 * Builds a Swing_action_list in instantiate, and every static connector below reaches it through
 * node.object() and casts it. Those casts hold only while instantiate returns that type. Attribute
 * connectors fill in the id, command and name. Child connectors append entries in the order the
 * children are connected, and on_connected registers the finished list.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.fuml.Grammar;

import javax.swing.Action;

import managed_data.Managed_ui_document;

import ixrerix.XML_element;

/**
 * Represents an &lt;ActionList&gt; node: its Action, CompoundAction and ActionList children in
 * document order, with a gap for each &lt;Gap&gt; or &lt;Separator&gt; and glue for each
 * &lt;Filler&gt;. A list with an id is registered with the ui document under it.
 */
public class Action_list_node extends Node_base {

	public Action_list_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	@Override
	public Object instantiate() {
		return new Swing_action_list();
	}

	@Override
	public void init() {
		register_connector("id", idConnector);
		register_connector("name", nameConnector);
		register_connector(Grammar.Action.tagname(), actionConnector);
		register_connector(Grammar.CompoundAction.tagname(), actionConnector);
		register_connector(Grammar.ActionList.tagname(), actionConnector);
		// Gap has no entry in Grammar; gapConnector ignores the child and only calls addGap, so
		// the element's node is never used.
		register_connector("Gap", gapConnector);
		register_connector(Grammar.Separator.tagname(), gapConnector);
		register_connector(Grammar.Filler.tagname(), glueConnector);
	}

	@Override
	protected void on_connected(boolean created) {
		super.on_connected(created);
		Managed_ui_document ui_document = ui_document();
		// A list whose id reads as empty is built and used but never added to the ui document,
		// whereas Action_node adds every created action.
		if (created && ui_document != null && object() instanceof Swing_action_list
				&& !attr_val("id").isEmpty()) {
			ui_document.addAction((Action) object());
		}
	}

	/**
	 * The id is also used as the action command, so id="edit" gives both the id and the command
	 * "edit".
	 */
	private static final Attr_connector idConnector = (node, name, value) -> {
		Swing_action_list list = (Swing_action_list) node.object();
		list.setId(value);
		list.setActionCommand(value);
	};

	private static final Attr_connector nameConnector = (node, name, value) ->
			((Swing_action_list) node.object()).putValue(Action.NAME, value);

	private static final Connector actionConnector = (parent, child) -> {
		Object action = child.object();
		// A child whose object is not an Action is skipped. A nested ActionList is added whole, as
		// a single entry.
		if (action instanceof Action) {
			((Swing_action_list) parent.object()).add((Action) action);
		}
	};

	private static final Connector gapConnector = (parent, child) -> ((Swing_action_list) parent.object()).addGap();

	private static final Connector glueConnector = (parent, child) -> ((Swing_action_list) parent.object()).addGlue();
}
