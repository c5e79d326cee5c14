/*
 * Base for actions that run with a UI_node_context. It holds that context and provides
 * on_begin_execution and on_post_execution hooks, which UI_node_task calls before and after it
 * processes nodes.
 */
package fad.swingXt.node;

import fad.swingXt.action.Swing_action;

public abstract class UI_node_action_base extends Swing_action {
	
	
	
	private final UI_node_context ui_node_context;
	
	
	
	
	
	
	
	/**
	 * The default is a new, empty global context.
	 */
	public UI_node_action_base() {
		this(UI_node_context.global_ui_node_context());
	}
	
	
	
	
	
	public UI_node_action_base(final UI_node_context ui_node_context) {
		
		this.ui_node_context = ui_node_context;
	}
	
	
	
	
	protected boolean on_begin_execution() throws Throwable {
		
		return true;
	}
	
	
	
	
	protected void on_post_execution() {}
	
	
	
	
	/**
	 * UI_node_task calls this to rebind an action of this type to a group's context.
	 */
	protected abstract UI_node_action_base create_ui_node_action(final UI_node_context ui_node_context);
	
	
	
	
	
	
	
	
	public UI_node_context ui_node_context() {
		
		return ui_node_context;
	}
	
	
	
	
	
}//end of UI_node_action_base
