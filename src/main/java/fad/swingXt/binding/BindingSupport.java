package fad.swingXt.binding;

/**
 * <code> BindingSupport </code> is the interface for any component 
 * that needs to communicate with a {@link BindingContext} to support certain functions.
 * For example once the component is in the BindingContext, a binding need to be 
 * created so that the data can be displayed. Another example of 
 * using this interface is that if the component need to dynamically decide which 
 * place in the xml data model it will bind. This will be especially useful when
 * the component is within a dynamic container such as a ScrollPane. In this case User
 * can actually dynamically change the data model and thus the path to get its
 * corresponding data.
 * <p>
 * User can use {@link BindingUtils#getDefaultBindingContext(java.awt.Container)} to actually
 * provide a context for the binding, and can use {@link #unbind()} to release it
 * @see BindingUtils
 * @see DefaultBindingSupport
 */
public interface BindingSupport {

	/**
	 * A method used to set the binding column information of the component
	 * @param path this is just the node path type
	 * @param target this is the xml element
	 */
	public void setBindingPath(String path, Object target );
	/**
	 * A convenience method provided to retrieve the path of the component
	 * @return The binding path of the component
	 */
	public String getBindingPath();
	/**
	 * A method used to get the <code> BindingContext </code> of the component
	 * @return Returns the binding context used for this component. It can be null if 
	 * the binding context is not presented yet.
	 */
	public BindingContext getBindingContext();
	/**
	 * Get the current binding of the component
	 * @return Current binding of the component
	 */
	public Binding getBinding();
	/**
	 * A method with unbind action.
	 * Basically it will go ahead and find the context of the component
	 * and release the binding of the component there.
	 */
	public void unbind();
}
