/*
 * Holds the nodes that an action runs over; the no-argument constructor gives the empty global
 * context. current_node_iterator creates one iterator on its first call and returns that same
 * iterator afterwards, so callers share its position, while iterator gives a new one each time.
 */
package fad.swingXt.node;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class UI_node_context {

	
	
	private final Collection<UI_node> nodes;
	
	
	
	
	
	
	
	private Iterator<UI_node> current_node_iterator;
	
	
	
	
	
	
	
	/**
	 * as global context
	 */
	public UI_node_context(){
		
		this.nodes = Collections.emptySet();
	}
	
	
	
	
	
	/**
	 * Keeps a reference to the given collection, so later changes to it are visible through count
	 * and the iterators.
	 */
	public UI_node_context(final Collection<UI_node> nodes){
		
		this.nodes = nodes;
	}
	
	
	
	
	
	public static UI_node_context global_ui_node_context() {
		
		return new UI_node_context();
	}
	
	
	
	
	
	public Iterator<UI_node> current_node_iterator() {
		
		
		if(current_node_iterator != null) return current_node_iterator;
		
		
		return current_node_iterator = iterator();
	}
	
	
	
	
	
	public Iterator<UI_node> iterator() {
		
		return nodes.iterator();
	}
	
	
	
	
	
	public int count() {
		
		return nodes.size();
	}
}//end of UI_node_context
