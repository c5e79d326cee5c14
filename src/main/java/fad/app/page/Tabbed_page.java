/*
 * Shows each view of a page as one tab of a tabbed pane that is built on first use, and keeps tab
 * selection and the page's active view in step. getTabbedPane creates the pane, attaches a
 * selection listener and asks the page descriptor to build the initial layout, passing this page
 * as the layout builder. Adding a view registers it with the base page and appends a tab. Closing
 * a view asks the base page first and only then removes its tab. Selecting a tab makes its view
 * active, giving focus to a view selects its tab, and the close command acts on the active view.
 */
package fad.app.page;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IPageLayoutBuilder;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.swingXt.Swing_tab_pane;
import fad.swingXt.action.Swing_action_base;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Tabbed_page extends Abstract_page implements IPageLayoutBuilder {
	/**
	 * Created only in getTabbedPane and set to null once the page has closed; holds one tab per
	 * added view, matched to views by the view's component.
	 */
	protected JTabbedPane pane;
	/**
	 * Cached result of createComponent, so getComponent returns the same pane on every call.
	 */
	private JComponent component;
	protected boolean tabChange = false;

	public Tabbed_page() {
		init();
	}

	public Tabbed_page(IApplicationWindow window, IPageDescriptor desc) {
		super(window, desc);
		init();
	}

	/**
	 * The cast holds because createComponent returns getTabbedPane.
	 */
	public JTabbedPane getJTabbedPane() {
		return (JTabbedPane) getComponent();
	}

	private void init() {
		initActions();
	}

	private void initActions() {
		// Registers the close command under the id that Actions.doExecute checks for.
		getActionMap().put("cmd_close", new Actions("cmd_close"));
	}

	/**
	 * Scroll layout keeps all tabs on one scrolling row instead of wrapping them, and a
	 * non-focusable pane leaves keyboard focus with the view's content when a tab is clicked.
	 */
	protected JTabbedPane createTabbedPane() {
		Swing_tab_pane pane = new Swing_tab_pane();
		pane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		pane.setFocusable(false);
		return pane;
	}

	/**
	 * @return zero-based index
	 */
	protected int getTabIndex(IView view) {
		// Returns -1 without creating the pane when it does not exist yet, and also -1 when the
		// view's component is not a tab.
		if (view == null)
			throw new IllegalArgumentException("view is null");

		JComponent comp = view.getComponent();

		if (pane != null)
			return pane.indexOfComponent(comp);
		else
			return -1;
	}

	protected JTabbedPane getTabbedPane() {
		if (pane == null) {
			// The pane is stored before createInitialLayout runs, so any add_view call made while
			// the layout is built finds it here and adds to it rather than creating a second pane.
			pane = createTabbedPane();
			pane.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e) {
						Component tabComp = pane.getSelectedComponent();
						IView view = getActiveView();
						// Only react when there is an active view that differs from the selected tab
						if (view == null || tabComp == null || tabComp.equals(view.getComponent())) {
							return;
						}

						// Matches the selected tab to a view by its component; if no view owns
						// that tab, nothing happens.
						for (IView aview : getViews()) {
							Component comp = aview.getComponent();
							if (tabComp.equals(comp)) {
								onTabChange(aview);
								break;
							} 
						}
					}
				});
			getDescriptor().createInitialLayout(this);
		}
		return pane;
	}

	/**
	 * Hook for subclasses; by default the view whose tab was selected becomes the active view.
	 */
	protected void onTabChange(IView v) {
		active_view(v);
	}

	@Override
	protected JComponent createComponent() {
		return getTabbedPane();
	}

	@Override
	public JComponent getComponent() {
		if (component == null)
			component = createComponent();

		return component;
	}

	@Override
	public IView add_view(String view_id, PageLayoutConstraint cst) {
		// Resolves the id to a descriptor and delegates to the descriptor overload.
		IViewDescriptor desc = getViewDescriptor(view_id);
		return add_view(desc, cst);
	}

	@Override
	public IView add_view(IViewDescriptor view_desc, PageLayoutConstraint cst) {
		// The descriptor builds the view for this page; add_view(IView) then registers it and
		// appends its tab.
		IView v = view_desc.createView(this);
		add_view(v);
		return v;
	}

	/**
	 * Re-entrancy guard: true while canDispose is running for a view.
	 */
	private boolean checkDispose = false;
	@Override
	protected boolean can_close(IView view) {

		// A nested call made while canDispose runs returns true at once, without asking the view
		// again, so the check cannot recurse.
		if(checkDispose == false) {
			
			checkDispose = true ;
			
		} else {
			
			// already checking this view (re-entrant call during dispose)
			return true ;
		} 
		

		boolean canDispose = view.canDispose() ;

		// Reset so the next close asks its view again.
		checkDispose = false ;

		return canDispose ;
	}

	@Override
	public boolean close(IView view) {
		boolean closed = false ;

		try {

			// The base page decides whether the view may close; if it refuses, the tab stays.
			if(!super.close(view)) {
				return false ;
			}

			int tabIndex = getTabbedPane().indexOfComponent(view.getComponent());

			// The closed view's tab is removed whenever it is in the pane, including the last one.
			if (tabIndex >= 0)
				getTabbedPane().removeTabAt(tabIndex);
			closed = true ;

		} 

		finally {

			// Reset here as well, so an exception thrown during super.close, including one from
			// canDispose, cannot leave the guard set and make later can_close calls answer true
			// without asking.
			checkDispose = false ;
		}       
		return closed ;
	}

	/**
	 * Dispose this page and release all resources including this page.
	 */
	@Override
	public boolean close() {
		// The pane is dropped only when the base page agrees to close.
		boolean isClosed = super.close();
		if (isClosed) {
			pane = null;
		}
		return isClosed;
	}

	@Override
	public void add_view(IView view) {
		super.add_view(view);
		// The tab title is the view's name and the tab content is the view's own component, which
		// is how the other methods map tabs back to views.
		getTabbedPane().addTab(view.getName(), view.getComponent());
	}

	@Override
	protected boolean give_focus_to(IView view) {
		JComponent comp = view.getComponent();
		// A view that has no tab is left as it is; both paths report true.
		if (getTabbedPane().indexOfComponent(comp) < 0)
			return true;
		else if (getTabbedPane().getSelectedComponent() != comp) {
			// Selecting the tab fires the pane's change listener, which returns early when the
			// active view already owns this tab.
			getTabbedPane().setSelectedComponent(comp);
		}
		return true;
	}

	private class Actions extends Swing_action_base {
		public Actions(String cmd_id) {
			this.setActionCommand(cmd_id);
		}

		@Override
		public boolean doExecute() {
			String cmd = this.getActionCommand();

			// Returns the result of closing the active view; with no active view, or for any other
			// command, it returns true.
			if ("cmd_close".equals(cmd)) {
				IView view = getActiveView();
				if (view != null) {
					return close(view);
				}
			}

			return true;

		}
	}
}
