/*
 * Base for views that build their Swing content lazily, pair it with an action controller that
 * knows only cmd_close, and record the component's size in the page's memento. getComponent wraps
 * the subclass's create_component result in a panel named after the view id. The view listens to
 * that panel from on_view_opened until onPostViewClose or dispose, and each resize saves width and
 * height under a child memento keyed by the id.
 */
package fad.app.impl.view;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.collection.Insertion_order_set;
import fad.swingXt.Memento;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.AbstractActionController;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Action_controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

public abstract class View_base implements IView, Action_controller, ComponentListener
{
	private IViewDescriptor          descriptor;
	private IApplicationPage              page;
	/**
	 * getActions returns this set itself, so callers change the view's actions directly.
	 */
	private final Insertion_order_set<Action> actions;
	/**
	 * The controller holds this view only through a WeakReference and is made during field
	 * initialisation, before the constructor body runs.
	 */
	private final Action_controller          ac = new MyActionController(this);
	private JComponent               component;

	public View_base()
	{
		actions = new Insertion_order_set<Action>();
	}

	public Collection<Action> getActions()
	{
		return actions;
	}

	protected Action_controller getActionController()
	{
		return ac;
	}

	public void dispose()
	{
		JComponent c = getComponent();
		if (c != null) c.removeComponentListener(this);
	}

	public void on_view_opened(IApplicationPage ipage)
	{
		if (getComponent() != null) getComponent().addComponentListener(this);
	}

	public void onPreViewClose()
	{
	}

	public void onPostViewClose()
	{
		// Unlike dispose, this does not check for null; getComponent builds the component if none
		// exists yet.
		getComponent().removeComponentListener(this);
	}

	public void on_view_focus_gain()
	{
	}

	public void on_view_focus_lost()
	{
	}

	public void restoreState(Memento memento)
	{
		if (memento == null) return;

		JComponent comp = getComponent();

		Memento childMemento = memento.getChildById(getId());
		if (childMemento != null)
		{
			childMemento.getDouble("width");
			childMemento.getDouble("height");
		}
	}

	public void setPage(IApplicationPage page)
	{
		this.page = page;
	}

	public IApplicationPage getPage()
	{
		return page;
	}

	public void setDescriptor(IViewDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	public IViewDescriptor getDescriptor()
	{
		return descriptor;
	}

	/**
	 * The name given by the view's descriptor; null without one.
	 */
	public String getName()
	{
		return descriptor != null ? descriptor.getName() : null;
	}

	public boolean canDispose()
	{
		return true;
	}

	public boolean canBeActive()
	{
		return true;
	}

	/**
	 * Both helpers do nothing when no page is set, and pass on the page's memento, which may be
	 * null.
	 */
	protected void restoreState()
	{
		if (getPage() != null) restoreState(getPage().getMemento());
	}

	protected void saveState()
	{
		if (getPage() != null) saveState(getPage().getMemento());
	}

	public void saveState(Memento memento)
	{
		if (memento == null) return;
		String id = getId();
		Memento child = memento.getChildById(id);
		// The child memento is created as type view on the first save and reused afterwards.
		if (child == null)
		{
			child = memento.createChild("view", id);
		}
		final JComponent view_component = getComponent();
		// The size is stored only when the component is valid, so an unlaid-out component does not
		// record a 0 by 0 size. Example: resized to 400 by 300, it stores width 400.0 and height
		// 300.0.
		if (view_component.isValid())
		{
			Dimension d = view_component.getSize();
			double width = d.getWidth();
			double height = d.getHeight();
			child.putDouble("width", width);
			child.putDouble("height", height);
		}
	}

	public void addStateListener(ActionStateListener l)
	{
		getActionController().addStateListener(l);
	}

	@Override
	public String toString()
	{
		return getId();
	}

	@Override
	public boolean execute(String id, Map<Object, Object> event_states) throws Throwable
	{
		return getActionController().execute(id, event_states);
	}

	@Override
	public boolean hasAction(String id)
	{
		return getActionController().hasAction(id);
	}

	@Override
	public boolean isEnabled(String id)
	{
		return getActionController().isEnabled(id);
	}

	/**
	 * Always null here, and never delegated to the controller.
	 */
	@Override
	public ActionFace getFace(String id)
	{
		return null;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		ac.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		ac.removePropertyChangeListener(listener);
	}

	public void removeStateListener(ActionStateListener l)
	{
		getActionController().removeStateListener(l);
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	/**
	 * Each resize event rewrites the saved size, so the memento keeps the last valid size.
	 */
	public void componentResized(ComponentEvent e)
	{
		saveState();
	}

	public void componentShown(ComponentEvent e)
	{
	}

	protected static class MyActionController extends AbstractActionController
	{
		WeakReference<View_base> view;

		@SuppressWarnings("unchecked")
		public MyActionController(View_base view)
		{
			this.view = new WeakReference(view);
		}

		/**
		 * For cmd_close, the page is asked to close this view. If the page then has no active
		 * view, the whole application window is closed as well. Any other id, a collected view or
		 * a refused close returns false.
		 */
		public boolean execute(String id, Map<Object, Object> event_states)
		{
			if (view.get() == null) return false;
			if ("cmd_close".equals(id))
			{
				if (view.get().getPage().close(view.get()))
				{
					if (view.get().getPage().getActiveView() == null)
					{
						view.get().getPage().getApplicationWindow().close();
					}
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		public boolean hasAction(String actionId)
		{
			return "cmd_close".equals(actionId);
		}

		public boolean isEnabled(String actionId)
		{
			// Every action id is reported as enabled, whether cmd_close or not.
			if ("cmd_close".equals(actionId)) return true;
			return true;
		}

		@Override
		public ActionFace getFace(String actionId)
		{
			return null;
		}
	}

	@Override
	public boolean is_ready()
	{
		return true;
	}

	protected abstract JComponent create_component();

	public JComponent getComponent()
	{
		// create_component is called only once, on the first access; its result becomes the single
		// child of a View_component named with the view id.
		if (component == null)
		{
			component = new View_component(this);
			component.setName(getId());
			component.add(create_component());
		}
		return component;
	}

	private static class View_component extends Swing_panel
	{
		private final WeakReference<View_base> view;

		public View_component(View_base view)
		{
			super(new BorderLayout());
			this.view = new WeakReference<View_base>(view);
		}

		public void addNotify()
		{
			super.addNotify();
		}
	}
}
