package fad.swingXt.binding;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A context holds the bindings of components under one container. Contexts form a tree through
 * getParentContext and getChildrenContexts. In Binding_context_base, bind replaces any earlier
 * binding for the same component, so each component has at most one binding per context.
 * getAllBindings includes bindings from child contexts, while getBindings and getBindingCount
 * cover only this context.
 */
public interface BindingContext {
	/**
	 * Binds a component to specific data
	 * 
	 * @param component The component to bind
	 * @param path this is just the node path type
	 * @param target this is the xml element
	 * @param complete Defaulted to have the flag to be true most of the time
	 * @return The binding that has been created
	 */
	public Binding bind(JComponent component, String path, Object target, boolean complete);
	/**
	 * Releases the binding for the specified component
	 * @param component  The component to release
	 */
	public void unbind(JComponent component);

	/**
	 * Fetches the binding for the specified component
	 * @param component The component whose binding we want to fetch 
	 * @return The binding
	 */
	public Binding getBinding(JComponent component);
	/**
	 * Fetches all bindings of the BindingContext
	 * 
	 * @return An collection interface of all the binding contains in the binding context
	 */
	public Collection<Binding> getBindings();
	/**
	 * This method returns all bindings which includes bindings in the children contexts
	 * @return A binding set contains all the bindings of this context and its children
	 */
	public Set<Binding> getAllBindings();
	/**
	 * Gets the name of this BindingContext.
	 * 
	 * @return The name of this BindingContext
	 */
	public String getContextName();
	/**
	 * Sets the name of this BindingContext.
	 * 
	 * @param name The name to set
	 */
	public void setContextName(String name);
	/**
	 * Provides a count of the number of bindings which have been added to the
	 * context.
	 * <p>
	 * A convenience method to save having to access the collection returned
	 * from {@link #getBindings()}.
	 * 
	 * @return The number of bindings in the context.
	 * @see #getBindings()
	 */
	public int getBindingCount();
	/**
	 * Gets the parent BindingContext
	 * 
	 * @return The parent BindingContext
	 */
	public BindingContext getParentContext();
	/**
	 * Gets the list of all children BindingContexts
	 * 
	 * @return The list of all children BindingContexts
	 */
	public List<BindingContext> getChildrenContexts();
	
	/**
	 * Provides method for attaching a change listener.
	 * 
	 * @param listener The listener to add.
	 */
	public void addBindingContextListener(BindingContextListener listener);
	
	/**
	 * Gets the number of binding context listeners for this context
	 * 
	 * @return The number of registered listeners
	 */
	public int getListenerCount();

	/**
	 * Provides method for removing a change listener.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeBindingContextListener(BindingContextListener listener);
}
