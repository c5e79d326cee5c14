/*
 * Wraps an existing Swing_action so that it can run as a UI_node_action_base bound to a
 * UI_node_context. Parameters, values, commands and execution all go to the wrapped action, and
 * equality and hashing follow it too. create_ui_node_action makes a new wrapper around the same
 * delegate for another context.
 */
package fad.swingXt.node;

import com.jgoodies.common.base.Objects;

import fad.swingXt.action.Swing_action;

import java.util.Map;

public class UI_node_action extends UI_node_action_base {

	
	private final Swing_action delegate;
	
	
	
	
	
	/**
	 * Uses the default constructor of the base class, so the wrapper gets a new empty global
	 * context.
	 */
	public UI_node_action(final Swing_action delegate) {
		this.delegate = delegate;
	}
	
	
	
	
	
	public UI_node_action(final Swing_action delegate, final UI_node_context ui_node_context) {
		
		super(ui_node_context);
		
		
		this.delegate = delegate;
	}
	
	
	
	
	
	@Override
	protected UI_node_action_base create_ui_node_action(final UI_node_context ui_node_context) {
			
		return new UI_node_action(delegate, ui_node_context);
	}
	
	
	
	
	
	@Override
	public int hashCode() {
		return delegate.hashCode();
	}
	
	
	
	
	
	/**
	 * Two wrappers are equal when they are of the same class and have equal delegates, whatever
	 * their contexts; a wrapper never equals its bare delegate, because the classes differ.
	 */
	@Override
	public boolean equals(final Object obj) {
		
		if(obj == null)                 return false;
		if(obj.getClass() != getClass()) return false;
		
		
		
		
		return Objects.equals(delegate, ((UI_node_action)obj).delegate);
	}
	
	
	
	
	
	
	
	@Override
	public Map<Object, Object> getParameters() {

		return delegate.getParameters();
	}

	
	
	
	
	@Override
	public Object getParameter(final Object key) {

		return delegate.getParameter(key);
	}

	
	
	
	
	@Override
	public void putParameter(final Object key, final Object value) {
		
		delegate.putParameter(key, value);
	}

	
	
	
	
	@Override
	public void putParameters(final Map<Object, Object> pars) {
		
		delegate.putParameters(pars);
	}

	
	
	
	
	@Override
	public String getDoCommand() {

		return delegate.getDoCommand();
	}

	
	
	
	
	@Override
	public Object getValue(final String key) {
		
		return delegate.getValue(key);
	}

	
	
	
	
	@Override
	public void putValue(final String key, final Object value) {
	
		delegate.putValue(key, value);
	}

	
	
	
	
	@Override
	protected boolean preExecution() {

		return super.preExecution();
	}

	
	
	
	
	/**
	 * Runs the delegate with the given parameters, so the wrapper's own execution steps are not
	 * used.
	 */
	@Override
	public boolean execute(final Map<Object, Object> pars) throws Throwable {
	
		return delegate.execute(pars);
	}

	
	
	
	
	@Override
	public String toString() {
		return delegate.toString();
	}
}//end of UI_node_action
