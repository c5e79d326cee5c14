package fad.swingXt.binding;

import fad.swingXt.Swing_scroll_pane;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * This is the default base implementation of BindingContext
 */
public class Binding_context_default extends Binding_context_base
{
	/**
	 * The parent container
	 */
	private Container container;

	/**
	 * Constructor
	 * @param component i.e. normally the panel, top-level container for a part
	 * of the view layout
	 */
	public Binding_context_default(Container component)
	{
		this.container = component;
	}

	/**
	 * Release the binding context
	 */
	@Override
	public void release()
	{
		// perform the basic release
		super.release();
	}

	/**
	 * Not going to release the data model here, but just find another data model.
	 * The data model release is just performed in the Binding itself
	 */
	@Override
	public void unbind( JComponent component )
	{
		super.unbind(component);
	}

	/** {@inheritDoc} */
	@Override
	public BindingContext getParentContext()
	{
		// A context with no container has no parent.
		if ( container == null )
			return null;

		BindingContext ctx = null;

		// The search starts at the container's parent, so a container that is itself a
		// BindingContext does not find itself.
		Container parent = container.getParent();

		/*
		 * Looking for the binding parent by traversing and searching on all the parent components
		 * The search bound will be:
		 * 1. The container has already been totally removed from the UI Hierarchy
		 * 2. The component is a BindingContext
		 * 3. The component is the root component of the UI Hierarchy
		 */
		while ( parent != null && ctx == null ) {
			if ( parent instanceof BindingContext )
				ctx = (BindingContext) parent;
			else
				parent = parent.getParent();
		}

		return ctx;
	}

	/**
	 * @param context Used to save all the context
	 * @param component  The component used to find children BinderContext with it
	 */
	private void getChildrenContexts( List<BindingContext> context, Container component )
	{
		if ( component == null )
			return;
		
		// For a scroll pane only viewport children are examined, and only those that are contexts
		// are searched further.
		if( component instanceof Swing_scroll_pane ){
			for (Component itr : (((Swing_scroll_pane)component).getViewport()).getComponents()) {
				if (itr instanceof BindingContext) {
					BindingContext ctx = (BindingContext) itr;

					if (ctx != null)
						context.add(ctx);

					getChildrenContexts(context, (Container)itr);
				}
			}
		}else{
			Component[] components = component.getComponents();

			for (Component itr : components) {
				if (itr instanceof Container) {
					if (itr instanceof BindingContext) {
						BindingContext ctx = (BindingContext) itr;
						if (ctx != null)
							context.add(ctx);
					}
					// Recursion continues below a found context, so nested contexts at every depth
					// are collected, not just direct children.
					getChildrenContexts(context, (Container)itr);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<BindingContext> getChildrenContexts()
	{
		// A new list is built on each call by walking the container tree.
		List<BindingContext> context = new ArrayList<BindingContext>();
		getChildrenContexts(context, container);

		return context;
	}
}
