/*
 * Lays out a page's views in one panel with a BorderLayout. The first view added fills the panel.
 * Each later view goes to the center, and the view named by the constraint's relative id is moved
 * to the west. The string-id overload resolves a descriptor first and returns null if that path
 * throws IllegalArgumentException.
 */
package fad.app.page;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.swingXt.Swing_panel;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;

public class Application_page extends Abstract_page {

	public Application_page() {
		init();
	}

	public Application_page(IApplicationWindow window, IPageDescriptor d) {
		super(window, d);
		init();
	}

	private void init() {
	}

	@Override
	public String getId() {
		return getDescriptor().getId();
	}

	@Override
	protected JComponent createComponent() {
		return new Swing_panel(new BorderLayout());
	}

	@Override
	public void add_view(IView v) {
		super.add_view(v);
	}

	@Override
	protected boolean give_focus_to(IView view) {
		view.on_view_focus_gain();
		return true;
	}

	@Override
	public IView add_view(final String viewId, PageLayoutConstraint constraint) {
		// An IllegalArgumentException from resolving the id or from adding the view reaches the
		// caller as a null result instead of an exception.
		try {
			return add_view(getViewDescriptor(viewId), constraint);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public IView add_view(IViewDescriptor viewDescriptor, PageLayoutConstraint constraint) {
		IView viewControl = viewDescriptor.createView(this);
		super.add_view(viewControl);

		// This count is taken after super.add_view, so it already includes the new view, and a
		// value of 1 marks the first view on the page.
		final int viewIndex = getViews().length;

		JComponent viewComponent = viewControl.getComponent();

		Container component = getComponent();

		if (viewIndex == 1) {
			component.add(viewComponent);
		} else {
			// For the second view with relative id "a", the new view takes CENTER and view "a" is
			// moved to WEST. Adding a component that is already in the container moves it rather
			// than duplicating it.
			component.setLayout( new BorderLayout());
			IView relative_view = getView(constraint.getRelative());

			component.add(viewComponent, BorderLayout.CENTER);
			if (relative_view != null) {
				component.add(relative_view.getComponent(), BorderLayout.WEST);
			}
		}

		return viewControl;
	}

}
