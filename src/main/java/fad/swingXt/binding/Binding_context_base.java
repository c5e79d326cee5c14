package fad.swingXt.binding;

import fad.util.Assert;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The base class for {@link BindingContext}. This supports the basic
 * {@link BindingContext} functionality. User can implements {@link BindingContext}
 * directly is preferable for more control.
 */
public abstract class Binding_context_base implements BindingContext {
	/**
	 * Contains all the bindings in the context.
	 */
	private final Map<Object, Binding> bindings = new HashMap<>(20);
	/**
	 * The listener that listens to the binding's modified event.
	 */
	private final ModifiedListener modifiedListener;

	/**
	 * Contains all the BindingContextListeners interested in modified events.
	 */
	private final LinkedHashSet<BindingContextListener> listeners;
	/**
	 * The name of the context.
	 */
	private String name;

	/**
	 * The constructor.
	 */
	protected Binding_context_base()
	{
		// Keeps listeners in registration order and ignores duplicate registrations.
		listeners = new LinkedHashSet<>();
		modifiedListener = new ModifiedListener(this);
	}

	@Override
	public void setContextName(String name)
	{
		this.name = name;
	}

	@Override
	public String getContextName()
	{
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public int getListenerCount()
	{
		return listeners.size();
	}

	/**
	 * Release the binding context
	 */
	public void release()
	{
		listeners.clear();
	}

	/** {@inheritDoc} */
	@Override
	public Binding bind(JComponent component, String path, Object object, boolean complete)
	{
		// Clears the cached binding set here and in every ancestor before the map changes.
		invalidate();
		/* Remove the binding from the hashmap of bindings */
		if ( bindings.containsKey(component) )
			unbind(component);

		Binding binding = null;

		try{
			// Tries a constructor taking (component, object, path) first, then falls back to the
			// component alone.
			binding = BindingFactory.getInstance().createBinding(component, object, path);
		}catch(Exception e) {
			Assert.debug(e);
		}

		if( binding == null )
			binding = BindingFactory.getInstance().createBinding(component);

		// Only NewBinding instances get a data model, and only SimpleBinding also receives the
		// path as its column identifier.
		if( binding instanceof NewBinding ) {
			NewBinding nbinder = (NewBinding)binding ;
			nbinder.setDataModel(BindingUtils.getDataModelFromObject(object));
			if( binding instanceof SimpleBinding )
				((SimpleBinding) nbinder).setColumnIdentifier(path);
		}

		binding.setEnabled( complete );

		// Registered before the first pull, so modified events from this point on reach the
		// context.
		binding.addPropertyChangeListener( modifiedListener );

		/* Pull the data using this binding */
		binding.pull();

		bindings.put(component, binding);

		return binding;
	}

	/**
	 * Get a {@link Set} of all Bindings, including those of the children
	 * contexts, which are not complete.
	 * @return Set The incomplete bindings
	 */
	public Set<Binding> getIncompleteBindings()
	{
		Set set = new HashSet<>();

		for( Binding itr : getAllBindings() ) {
			if( ! itr.isComplete() )
				set.add(itr);
		}
		return set;
	}

	/**
	 * Adds a {@link BindingContextListener} for the context.
	 *
	 * @param listener BindingContextListener
	 */
	@Override
	public void addBindingContextListener(BindingContextListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Removes a {@link BindingContextListener} for the context.
	 *
	 * @param listener BindingContextListener
	 */
	@Override
	public void removeBindingContextListener(BindingContextListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Union of this context's and all child contexts' bindings. invalidate clears it here and in
	 * ancestors.
	 */
	private Set<Binding> cached_bindings = null ;

	/**
	 * Get a Set of all Bindings, which includes Bindings in the Context,
	 * and all SubContexts, recursively.
	 * @return Set The Complete Set of Bindings
	 * @see #getBindings()
	 */
	@Override
	public Set<Binding> getAllBindings(){
		if(cached_bindings != null )
			return cached_bindings;

		// Child sets are merged into a HashSet, so a binding reachable through several children
		// appears once. The cached set itself is returned to callers.
		Set set =  new HashSet(bindings.values());
		for ( BindingContext instance : getChildrenContexts()){
			set.addAll( instance.getAllBindings() );
		}

		return cached_bindings = set;
	}

	/**
	 * This may need to be called whenever something is changed in the binding
	 */
	public void invalidate(){
		cached_bindings = null ;
		// A change here changes every ancestor's union, so their caches are cleared too.
		if( getParentContext() instanceof Binding_context_base )
			((Binding_context_base)getParentContext()).invalidate();
	}

	/**
	 * Get the number of bindings in the {@link BindingContext}.
	 * @return The number of bindings in the BindingContext
	 * @see BindingContext#getBindingCount()
	 */
	@Override
	public int getBindingCount()
	{
		return bindings.size();
	}

	/**
	 * Release the previous {@link Binding} on a component
	 * Unbind action on this component will free the binding instance and
	 * remove it from the binding HashMap
	 * @param component The component needs to be unbinded
	 */
	@Override
	public void unbind(JComponent component)
	{
		invalidate();
		/* Remove the binding from the hashmap of bindings */
		Binding binding = bindings.remove(component);

		if(binding != null){
			release(binding);
		}
	}

	/**
	 * Releases a binding instance: invalidates the binding cache, detaches
	 * the modified listener and releases the binding itself.
	 * @param binding The binding instance needs to be released
	 */
	private final void release(Binding binding)
	{
		invalidate();

		// Detached before release so this context stops receiving events from the binding.
		binding.removePropertyChangeListener(modifiedListener);

		binding.release();
	}

	/** {@inheritDoc} */
	@Override
	public Collection<Binding> getBindings()
	{
		// A live view of the map; it changes as components are bound and unbound.
		return bindings.values();
	}

	/**
	 * Get the binding associated with the {@link JComponent} specified.
	 * All components should be associated with at most one binding.
	 * @param component The component whose binding we wish to find
	 * @return The binding identified, or null if not found
	 */
	@Override
	public Binding getBinding(JComponent component)
	{
		return bindings.get(component);
	}

	@Override
	public abstract BindingContext getParentContext();

	@Override
	public abstract List<BindingContext> getChildrenContexts();

	/**
	 * Notifies the listeners of this context, and then the parent context,
	 * that the modified state of a binding has changed.
	 * 
	 * @param event The modified event
	 */
	protected void modifiedStateChanged(ModifiedEvent event)
	{
		BindingContext parentCtx = getParentContext();
		// Local listeners are notified in registration order, then the event goes to the parent,
		// up to the root context.
		for( BindingContextListener itr : listeners )
			itr.modifiedStateChanged(event);
		if (parentCtx != null && parentCtx instanceof Binding_context_base)
			((Binding_context_base)parentCtx).modifiedStateChanged(event);
	}

	/**
	 * A listener for the binding's model value change
	 */
	private final static class ModifiedListener implements
												 	PropertyChangeListener

	{
		/**
		 * The {@link Binding_context_base} which is attached to.
		 */
		private final WeakReference<Binding_context_base> context;

		/**
		 * The constructor.
		 *
		 * @param context The Binding_context_base which is attached to.
		 */
		public ModifiedListener(
				Binding_context_base context
		)
		{
			// A weak reference, so bindings holding this listener do not keep the context
			// reachable.
			this.context = new WeakReference<>(context);
		}

		/* Listen to modified changes on the bindings */
		@Override
		public void propertyChange(PropertyChangeEvent e){
			Binding binding = (Binding) e.getSource();

			/* Binding has been modified */
			boolean modified = false;
			if ((Boolean) e.getNewValue())
				modified = true;

			// The event source is this listener, not the binding or the context.
			ModifiedEvent modifiedEvent =
					new ModifiedEvent(this, binding, modified);

			Binding_context_base ctx = context.get();
			if (ctx != null)
				ctx.modifiedStateChanged(modifiedEvent);


		}

	}
}
