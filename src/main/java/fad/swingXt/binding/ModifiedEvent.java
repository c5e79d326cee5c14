package fad.swingXt.binding;

import java.util.EventObject;

/**
 * An event that describes the state of a {@link Binding}.
 * The event provides information about whether the binding is 'modified' or 
 * not.
 * <p>
 * A listener for context modifications can implement
 * {@link BindingContextListener} and be attached to a {@link BindingContext}
 * to receive events when the modified state of a binding within a context,
 * or one of its children contexts, changes.
 */
public class ModifiedEvent extends EventObject 
{
	/**
	 * The modifiedBinding which has been modified.
	 */
	private Binding binding;
	
	/**
	 * The modified state
	 */
	private boolean modifiedState;
	
	/**
	 * The constructor.
	 * 
	 * @param source The source of the event (a listener)
	 * @param binding The modifiedBinding which has been modified.
	 * @param modifiedState The modified state
	 */
	public ModifiedEvent(Object source, Binding binding, boolean modifiedState){
		// source is the ModifiedListener that built the event, not the binding.
		super(source);
		this.binding = binding;
		this.modifiedState = modifiedState;
	}
	
	/**
	 * Provides the state of the modified binding.
	 * 
	 * @return boolean True if the binding is now 'modified', false 
	 * otherwise.
	 */
	public boolean getModifiedState(){
		return modifiedState;
	}
	
	/**
	 * Provides the binding which has been modified.
	 * 
	 * @return Binding that has been modified.
	 */
	public Binding getModifiedBinding(){
		return binding;
	}
	
	/**
	 * Indicates whether the binding is modified.
	 * 
	 * @return boolean True if the binding is modified, false otherwise.
	 */
	public boolean isModified() {
		// Same value as getModifiedState.
		return modifiedState;
	}
}
