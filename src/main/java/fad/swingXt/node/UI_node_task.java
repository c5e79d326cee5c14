/*
 * Runs one action command over a list of nodes as a task. start groups the nodes by concrete
 * class, and the constructor picks one action per group, bound to a context over that group and
 * taken from the first node that has the command. on_begin_execution passes the parameters and
 * runs the begin hook of every group action; asyncExecution then runs each group, executing the
 * group action once per qualifying node, and postExecution runs the post hooks. start returns true
 * only when no exception was recorded and every group ran to its end.
 */
package fad.swingXt.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.task.Task_base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;

public class UI_node_task extends Task_base {
	
	
	/**
	 * Key is a concrete node class; the value holds that class's nodes in input order.
	 */
	private final Map<Class<? extends UI_node>, Collection<UI_node>> ui_node_groups;
		
	
	
	
	
	/**
	 * One action per group; a group in which no node has the command gets no entry.
	 */
	private final Map<Class<? extends UI_node>, UI_node_action_base> ui_node_actions = new HashMap<Class<? extends UI_node>, UI_node_action_base>();
	
	
	
	
	
	private final String command;
	
	
	
	
	
	
	
	/**
	 * A copy of the caller's map made in the constructor; it is pushed into every group action
	 * before the begin and post hooks.
	 */
	private final Map<Object, Object> action_params;
	
	
	
	
	private boolean all_groups_completed = true;
	
	
	
	
	
	
	
	public UI_node_task(final String command,
			            final Map<Object, Object> pars,
						final Map<Class<? extends UI_node>, Collection<UI_node>> ui_node_groups) {
				
		exclusive_execution(false);
		
				
		
		
		this.command = command;
		this.ui_node_groups = ui_node_groups;
		
		
		for(Map.Entry<Class<? extends UI_node>, Collection<UI_node>> e : ui_node_groups.entrySet()) {
			
			
			
			final Optional<UI_node_action_base> action = ui_node_action(e.getValue());
			
			
			if(!action.isPresent()) continue;
			
			
			ui_node_actions.put(e.getKey(), action.get());
		}//end of for
		
		
		action_params = new HashMap<>(pars);
	}//end of task
	
	
	
	
	
	
	
	
	/**
	 * The first node that has the command decides. If its action is itself a UI_node_action_base
	 * it creates its own copy for the context, otherwise it is wrapped in UI_node_action. The
	 * context covers the whole group, including nodes that lack the command.
	 */
	private Optional<UI_node_action_base> ui_node_action(final Collection<UI_node> list) {
		
		
		
		
		for(UI_node n : list) {			
			
			
			final Optional<Swing_action> node_action = n.action(command);
			
			
			if(!node_action.isPresent()) continue;
		
			
			final Swing_action action = node_action.get();
			
			
			/**
			 * create an action context 
			 */
			final UI_node_context ui_node_context = new UI_node_context(list);
			
			
			
			
			UI_node_action_base ui_node_action = new UI_node_action(action, ui_node_context);			
			if(UI_node_action_base.class.isAssignableFrom(action.getClass())) {
				
				ui_node_action = ((UI_node_action_base)action).create_ui_node_action(ui_node_context);
			}
			
			
			return Optional.of(ui_node_action);
		}
		
		return Optional.empty();
	}//end of ui_node_action
	
	
	
	
	
	
	
	
	/**
	 * Per node: skip it if its domain object is null or it lacks the command, stop with false if
	 * the task was canceled, record its position, then run the group action. Example: for nodes A,
	 * B, C where B has a null domain object, A runs at index 0, B is skipped, and C runs at index
	 * 2 and counts as last.
	 */
	private boolean execute(final Collection<UI_node> nodes) throws Throwable {
		
		
		
		final List<UI_node> list = new ArrayList<UI_node>(nodes);	 
		
		
		
		
		
		
		for(int i=0; i<list.size(); ++i){
			
			final UI_node n = list.get(i);
			
			
			
			
			if(n.domain_object() == null) 
				continue;
			
			
			
			
			if(!n.hasAction(command))
				continue;
			

		
			
			if(isCanceled()) 
				return false;
			
			
									
			
			
			if(n instanceof UI_node_base){				
				
				((UI_node_base)n).setProcessingNodes(list);
				
				((UI_node_base)n).setCurrentIndex(i);
				
			}
			
			
			
			final UI_node_action_base action = ui_node_actions.get(n.getClass());
			
			
			// The action runs inline within this task and reports progress and messages through
			// the task's helpers.
			action.setAsyncExecutionEnabled(false);
			action.progressSourceHelper(progress_source_helper());
			action.messageSourceHelper(messageSourceHelper());
			
			
			
			// A false result stops the rest of this group.
			if(!action.execute(action_params)) return false;
			
			
			
			
			fireProgressIncremented();
			
			
		}//end of for
		return true;
	}//end of execute
	
	
	
	
	
	
	
	
	@Override
	protected boolean on_begin_execution() throws Throwable {
		
		
		for(final UI_node_action_base action : ui_node_actions.values()) {
			
			
			action.putParameters(action_params);
			
			
			// Any false result aborts before any node runs.
			if(!action.on_begin_execution()) return false;
		}
		
		return super.on_begin_execution();
	}//end of on_begin_execution
	
	
	

	
	
	@Override
	protected void postExecution(final boolean normal) {

		super.postExecution(normal);
		
		
		
		
		
		for(UI_node_action_base action : ui_node_actions.values()) {
			
			
			// action_params is passed to execute directly, so post hooks get the map with any
			// changes made during the run.
			action.putParameters(action_params);
			
			
			action.on_post_execution();
		}
	}//end of postExecution

	
	
	
	@Override
	protected void asyncExecution() throws Throwable {
		
			int size = 0;			
			for(Map.Entry<Class<? extends UI_node>, Collection<UI_node>> e : ui_node_groups.entrySet()){
				
				size += e.getValue().size();
			}
			
			
			

			
		
		
		
		// Groups run in HashMap order, not in the order of the input nodes.
		for(Map.Entry<Class<? extends UI_node>, Collection<UI_node>> e : ui_node_groups.entrySet()){
			
			// A group that stops early clears all_groups_completed, which start reports as failure.
			if(!execute(e.getValue())) all_groups_completed = false; 
			
		}
		
	}
	
	

	
	
	
	
	
	
	
	
	@Override
	protected void executionStopped(final boolean canceled) {
		
		// An exception is reported only when the run was not canceled.
		if(!canceled){
			fireException(getException());
		}
		
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Example: nodes a1 of class A, b1 of class B and a2 of class A give {A: [a1, a2], B: [b1]}.
	 */
	private static Map<Class<? extends UI_node>, Collection<UI_node>> group_ui_nodes(final Collection<UI_node> nodes){
		
		final Map<Class<? extends UI_node>, Collection<UI_node>> nodeGroups = new HashMap<Class<? extends UI_node>, Collection<UI_node>>();
		
		
		for(UI_node n : nodes){
			
			final Class<? extends UI_node> nodeClass = n.getClass();
			
			
			Collection<UI_node> value = nodeGroups.get(nodeClass);
			if(value == null){
				
				nodeGroups.put(nodeClass, value = new ArrayList<UI_node>());
			}	
			
			
			value.add(n);
		}
		
		return nodeGroups;
	}//end of group_ui_nodes
	
	
	
	
	
	
	
	
	/**
	 * 
	 * @param command
	 * @param pars
	 * @param nodes
	 * @param ac
	 * @return
	 */
	public static boolean start(final String command, Map<Object, Object> pars, List<UI_node> nodes, final JComponent ac){
		
		/**
		 * group the nodes by there impl class
		 */
		Map<Class<? extends UI_node>, Collection<UI_node>> nodeGroups = group_ui_nodes(nodes);
		
		
		
		
		
		
		
		
		
		
		// The constructor resolves the group actions right away, before execute.
		final UI_node_task task = new UI_node_task(command, pars, nodeGroups);
		
		
		/**
		 * execute synchron
		 */
		task.setAsynchronousEnabled(false);
		task.execute();
	    
	    
	    if(task.getException() == null && task.all_groups_completed) return true;
	    
	    
	    task.all_groups_completed = true;
	    return false;
	}//end of start
}
