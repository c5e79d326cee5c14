/*
 * Receives modified-state changes of bindings from a binding context.
 */
package fad.swingXt.binding;

public interface BindingContextListener {

	void modifiedStateChanged(ModifiedEvent e);

}
