/*
 * Builds a popup menu of actions for a set of UI nodes, taken either from the constructor or from
 * the component adapter's current selection. Both constructors run init, which asks the first node
 * for its popup actions and gives that node the full node list. When the adapter's component is an
 * Action_controller, each action is wrapped, recursing into action lists, so that choosing it
 * starts a UI_node_task over the nodes while the selection handler is locked. Action lists become
 * submenus through the action factory, and other actions become plain menu items.
 */
package fad.swingXt.node;

import fad.swingXt.action.Action_controller;
import fad.swingXt.action.GapActionListMember;
import fad.swingXt.action.GlueActionListMember;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.filter.Component_adapter;

import fusion.lang.Arrays;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NodePopup extends JPopupMenu {
	
	
	/**
	 * Supplies the component that decides whether actions are wrapped, the selection handler that
	 * is locked during a run, and the selected nodes when no nodes were passed in.
	 */
	private Component_adapter componentAdapter;
	
	
	/**
	 * Set by init only when the first node returned at least one popup action.
	 */
	private boolean itemsAvailable = false;
	
	
	
	
	/**
	 * Null only with the one-argument constructor, where getNodes falls back to the adapter's
	 * selection; passing no varargs gives an empty array, so init stops early and the menu stays
	 * empty.
	 */
	private UI_node[] nodes;
	
	
	
	
	
	
	
	public NodePopup(Component_adapter componentAdapter){
		this.componentAdapter = componentAdapter;
		this.init();
	}
	
	
	
	
	
	public NodePopup(Component_adapter componentAdapter, UI_node...nodes){
		this.componentAdapter = componentAdapter;
		this.nodes = nodes;
		this.init();
	}
	
	
	

	
	public Component_adapter getComponentAdapter() {
		return componentAdapter;
	}
	
	
	
	
	public boolean areItemsAvailable() {
		return itemsAvailable;
	}

	
	
	
	
	
	/**
	 * Glue and gap members are returned unchanged; any other action is replaced by a wrapper that
	 * reads its display values from the original but runs a UI_node_task instead of the original's
	 * own execution.
	 */
	private Action process(final Action action, final JComponent component){
		if(action instanceof GlueActionListMember
			||
		   action instanceof GapActionListMember) return action;
				
		return new Swing_action() {

			private static final long serialVersionUID = 1L;
			
			
			
			@Override
			public Object getValue(String key) {
				return action.getValue(key);
			}
			
			
			
			
			
			@Override
			protected boolean doExecute() throws Throwable {
				// Copies the original action's parameters into the wrapper so that the task
				// receives them.
				if(action instanceof Swing_action){
					getParameters().putAll(((Swing_action)action).getParameters());
				}
				// The handler is unlocked in finally, so it is released even when the task throws.
				if(getComponentAdapter().selection_handler().isPresent()) {
					getComponentAdapter().selection_handler().get().lock();
				}
				try{
					// getNodes is called again at click time, so without explicit nodes the
					// selection is read when the item is chosen.
					UI_node_task.start(getActionCommand(), getParameters(), getNodes(), component);
				}finally{
					if(getComponentAdapter().selection_handler().isPresent()) {
						getComponentAdapter().selection_handler().get().unlock();
					}
				}
				
	  		    
	  		    return true;
			}
		};//end of swing_action
	}
	
	
	
	
	
	/**
	 * Replaces entries in place, recursing into nested lists, and returns the same list object
	 * with wrapped members.
	 */
	private Swing_action process(final Swing_action_list swing_action_list, final JComponent component){
		
		for(int i=0; i<swing_action_list.size(); ++i){
			final Action action = swing_action_list.get(i);
			
			if(action instanceof Swing_action_list) swing_action_list.set(i, process((Swing_action_list)action, component));
			else                                    swing_action_list.set(i, process(action, component));			
		}
		
		return swing_action_list;
	}
	
	
	
	
	
	/**
	 * Modifies and returns the same array; the cast holds because a Swing_action input comes back
	 * either unchanged or as the new Swing_action wrapper.
	 */
	private Swing_action[] process(Swing_action[] actions, final JComponent component){
		
		for(int i=0; i<actions.length; ++i){
			final Swing_action action = actions[i];
			
			if(action instanceof Swing_action_list) actions[i] = process((Swing_action_list)action, component);
			else                                    actions[i] = (Swing_action)process(action, component);			
		}
		
		return actions;
	}
	
	
	
	
	
	
	
	/**
	 * Explicit nodes take precedence over the adapter's selection.
	 */
	protected List<UI_node> getNodes() {
		if(nodes == null) return getComponentAdapter().getSelectedNodes();
		else return Arrays.asList(nodes);
	}


	

	
	
	
	private void init(){		
		
		
		
		
		
		
		final List<UI_node> nodes = getNodes();
		// A null or empty list, or a null first node, leaves the menu empty and itemsAvailable
		// false.
		if(nodes == null) 			      return;
		if(nodes.size() <= 0)             return;
		final UI_node firstNode = nodes.get(0);
		if(firstNode == null)              return;
		
		
		
		// Gives the first node the whole list so that its actions can see every node being
		// processed.
		if(firstNode instanceof UI_node_base) {
			((UI_node_base)firstNode).setProcessingNodes(nodes);
		}
		
		
		
		
		
		// Only the first node's actions are offered, even when the nodes are of mixed classes;
		// UI_node_task groups them by class when an action runs.
		Swing_action[] actions = firstNode.actions_for_popup();
		if(actions == null)               return;
		final JComponent component = componentAdapter.getComponent();
		// For any other component the actions are added unwrapped and run on their own.
		if(component instanceof Action_controller){
			actions = process(actions, component);
		}
		
		
		
		
		
		
		if(actions != null && actions.length > 0) {
			itemsAvailable = true;
		}
		
		
		
		
		
		
		
		
		for(final Swing_action action : actions){
			if(action instanceof Swing_action_list){
				add(Swing_action_factory.getInstance().createMenu((Swing_action_list)action));
			}else{
				add(new JMenuItem(action));
			}
		}
	}//end of init

}
