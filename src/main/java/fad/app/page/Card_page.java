/*
 * Shows the views of a page one at a time, like a stack of cards. On most systems each view's
 * component is added to a panel with a CardLayout, keyed by the view id, and focusing a view flips
 * to its card. On a Mac the panel uses a BorderLayout instead, and show_card swaps in only the
 * matching view. The panel is created lazily in getComponent, which also runs the descriptor's
 * initial layout. New views are inserted right after the active view and then activated. A
 * "cmd_close" action closes the active view.
 */
package fad.app.page;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_chrome_view;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.Swing_action_base;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Seitencontainer mit CardLayout als Layout-Manager.
 *
 *
 */
public class Card_page extends Abstract_page {

	/**
	 * Set to null once close() on the whole page succeeds.
	 */
	protected JTabbedPane pane;

	/**
	 * Created on first use by getComponent.
	 */
	private JComponent component;

	public Card_page() {
		init();
	}

	public Card_page(IApplicationWindow window, IPageDescriptor d) {
		super(window, d);
		init();
	}

	private void init() {
		initActions();
	}

	private void initActions() {
		// Registers the close command, which Actions handles by closing the active view.
		getActionMap().put("cmd_close", new Actions("cmd_close"));
	}

	@Override
	protected JComponent createComponent() {

		// On a Mac the panel holds a single child that show_card swaps; elsewhere it uses the
		// shared card_layout.
		if (SystemUtil.is_mac()) {
			return new Swing_panel(new BorderLayout());
		} else {
			return new Swing_panel(card_layout);
		}

	}

	@Override
	public JComponent getComponent() {
		if (component == null) {
			// The field is assigned before createInitialLayout runs, so add_view calls made from
			// the layout find this panel instead of creating another one.
			component = createComponent();
			getDescriptor().createInitialLayout(this);
		}
		return component;
	}

	@Override
	public IView add_view(final String viewId, PageLayoutConstraint constraint) {
		return add_view(getViewDescriptor(viewId), constraint);
	}

	@Override
	public IView add_view(IViewDescriptor viewDescriptor, PageLayoutConstraint constraint) {
		IView viewControl = viewDescriptor.createView(this);
		add_view(viewControl);
		return viewControl;
	}


	/**
	 * Guards against re-entry: while canDispose runs, a nested can_close returns true without
	 * asking the view again. close resets it in its finally block.
	 */
	private boolean checkDispose = false;

	@Override
	protected boolean can_close(IView view) {
		if (!checkDispose) {
			checkDispose = true;
			boolean result = view.canDispose();
			checkDispose = false;
			return result;
		}
		return true;
	}

	@Override
	public boolean close(IView view) {
		try {
			if (!super.close(view)) {
				return false;
			}
			// The view's component leaves the panel only after the superclass close has succeeded.
			getComponent().remove(view.getComponent());
			return true;
		} finally {
			checkDispose = false;
		}
	}

	@Override
	public boolean close() {
		boolean isok = super.close();
		if (isok) {
			pane = null;
		}
		return isok;
	}

	private final CardLayout card_layout = new CardLayout();

	@Override
	public void add_view(IView view) {

		on_view_should_add(view);

		view.setPage(this);

		IView activeView = getActiveView();

		// With views [A,B,C] and B active (index 1), 2 < 3, so the new view goes to index 2,
		// giving [A,B,new,C]. If C is active, or no view is active (index -1), the new view is
		// appended.
		int activeIndex = views.indexOf(activeView);

		if (activeIndex >= 0 && (activeIndex + 1) < views.size()) {
			views.add(activeIndex + 1, view);
		} else {
			views.add(view);
		}

		install_listeners(view);

		on_view_added(view);

		// On a Mac, views are not added here; show_card inserts each one when it is shown.
		if (!SystemUtil.is_mac()) {
			getComponent().add(view.getId(), view.getComponent());
		}

		active_view(view);

	}

	@Override
	protected boolean give_focus_to(final IView view) {
		Runnable runnable = () -> {
			Swing_chrome_view find = Swing.find(view.getComponent(), Swing_chrome_view.class);

			for (Component w : Swing_chrome_view.instances) {
			}

			show_card(getComponent(), view.getId());
			view.on_view_focus_gain();
			Swing.revalidate_component(getComponent());
		};
		// Off the event dispatch thread the work is queued, so true is returned before the card is
		// actually shown.
		if (EventQueue.isDispatchThread()) {
			runnable.run();
		} else {
			Swing.dispatch_to_edt(runnable);
		}
		return true;
	}

	private void show_card(Container component, String componentId) {

		// Auf dem Mac wird statt des CardLayouts nur die passende View eingesetzt
		if (SystemUtil.is_mac()) {

			// If no view has a matching id, the panel is left empty.
			getComponent().removeAll();

			for (IView view : views) {

				if (componentId.equals(view.getId())) {
					component.add(view.getComponent(), BorderLayout.CENTER);

					break;
				}
			}
			return;
		}

		// CardLayout does nothing when no card has that name.
		card_layout.show(component, componentId);

	}

	private class Actions extends Swing_action_base {

		public Actions(String commandId) {
			setActionCommand(commandId);
		}

		@Override
		public boolean doExecute() {
			// Only "cmd_close" does anything; for any other command, or when there is no active
			// view, the result is true.
			if ("cmd_close".equals(getActionCommand())) {
				IView activeView = getActiveView();
				if (activeView != null) {
					return close(activeView);
				}
			}
			return true;
		}

	}

}
