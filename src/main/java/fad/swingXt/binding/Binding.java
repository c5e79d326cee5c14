package fad.swingXt.binding;

import java.beans.PropertyChangeListener;

/**
 * Links one component with the data it shows: pull fills the component from the data, and push
 * writes the component back.
 */
public interface Binding {
	/**
	 * Returns the component being bound to the Object.
	 * This is typically a JTextField, JCheckBox etc.
	 * @return the component being bound.
	 */
	public Object getComponent();

	/**
	 * Binding_context_base.bind passes its complete flag here before the first pull.
	 */
	void setEnabled(boolean value);

	/**
	 * Copies data from the Object to the Component.
	 * @return boolean Whether the copy failed, or not.
	 */
	public boolean pull();

	/**
	 * Disconnects the binding so it can be garbage collected.
	 */
	void release();

	/**
	 * Copies data from the Component to the Object
	 * @return boolean Whether the copy failed, or not.
	 */
	public boolean push();

	/**
	 * Retrieve the comment for this binder.
	 * @return comment The binder's comment
	 */
	public String getComment();

	/**
	 * The bound object.
	 * This is the object containing the data being bound to the component.
	 * @return The object being bound to the component.
	 */
	public Object target();

	/**
	 * The path, used to access the component's data from the bound object.
	 * @return The object's path.
	 */
	public String getPath();

	/**
	 * Checks if a given bound object path matches this one.
	 * This is an alternative to {@link #getPath()}, which may be more
	 * appropriate, dependent upon the sophistication of the BindingContext.
	 * @param path The possible node path
	 * @return boolean True if the paths are compatible
	 * @see #getPath()
	 */
	public boolean matchPath(String path);

	/**
	 * Checks to see if the binding is complete.
	 * @return boolean True if the binding is complete.
	 */
	public boolean isComplete();

	/**
	 * Adds a {@link PropertyChangeListener}.
	 * <br>
	 * May be implemented by classes supporting property change events.
	 * <p>
	 * Events are typically fired when the modified state of the binding or
	 * its data model changes.
	 * @param listener The listener to add
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Removes a {@link PropertyChangeListener}.
	 * <br>
	 * See above. Removes any previously added PropertyChangeListener.
	 * @param listener The listener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
}
