/*
 * Keeps a list of the view descriptors a page has shown and navigates back through it. Adding a
 * view appends its descriptor unless it repeats the last entry. Showing an existing view records
 * it too. Closing a view removes the last matching entry, disposes the view only if no other entry
 * still refers to its descriptor, and then shows the entry just before the removed one. The
 * content panel holds one view component at a time, swapped in when a view gets focus. A
 * "cmd_back" action closes the active view, subject to the onBackward hook when more than one view
 * is open.
 */
package fad.app.page;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IPageLayoutBuilder;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.lang.Resources;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.Swing_action;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Seitencontainer, der die Views in einer History verwaltet.
 *
 *
 */
public class History_page extends Abstract_page implements IPageLayoutBuilder {

	/**
	 * Holds descriptors, not views. Repeats are allowed, except that add_view skips an immediate
	 * repeat.
	 */
	protected final List<IViewDescriptor> history = new ArrayList<>();

	/**
	 * Created on first use and placed in the CENTER of the page component.
	 */
	private JComponent contentPanel;

	public History_page() {
		init();
	}

	public History_page(IApplicationWindow window, IPageDescriptor d) {
		super(window, d);
		init();
	}

	private void init() {
		initActions();
	}

	private void initActions() {
		// The handler holds this page only through a WeakReference, so the action map entry alone
		// does not keep the page reachable.
		getActionMap().put("cmd_back", new HistoryPageActionHandler("cmd_back", this));
	}

	@Override
	public IView showView(IViewDescriptor viewDescriptor) {
		return showView(viewDescriptor, true);
	}

	/**
	 * Only a view that findView already returns is recorded here. The false flag lets back
	 * navigation show a view without adding a new entry.
	 */
	private final IView showView(IViewDescriptor viewDescriptor, boolean addToHistory) {
		IView view = findView(viewDescriptor);
		if (view != null && addToHistory) {
			addHistory(view);
		}
		return super.showView(viewDescriptor);
	}

	@Override
	public void add_view(IView v) {
		if (v != null) {
			int size = history.size();
			// With history [A,B], adding a view for B again is not recorded, while adding one for
			// A gives [A,B,A].
			if (size == 0 || !Objects.equals(v.getDescriptor(), history.get(size - 1))) {
				addHistory(v);
			}
		}
		super.add_view(v);

	}

	protected void addHistory(IView v) {
		history.add(v.getDescriptor());
	}

	@Override
	public void setApplicationWindow(IApplicationWindow window) {
		super.setApplicationWindow(window);
	}

	@Override
	protected boolean give_focus_to(IView view) {
		add_component(view);
		view.on_view_focus_gain();
		return true;
	}

	private void add_component(IView view) {
		JComponent content = getContentPanel();

		JComponent component = view.getComponent();

		Component[] components = content.getComponents();

		// If the component is already shown, nothing changes.
		for (Component w : components) {
			if (w == component) {
				return;
			}
		}

		// The new component is added before the old one is removed, so the panel ends up with
		// exactly one child.
		Component oldComponent = content.getComponentCount() > 0 ? content.getComponent(0) : null;
		content.add(component);
		if (oldComponent != null) {
			content.remove(oldComponent);
		}

		Swing.revalidate_component(component);
	}

	@Override
	public IView add_view(final String viewId, PageLayoutConstraint constraint) {
		return add_view(getViewDescriptor(viewId), constraint);
	}

	@Override
	public IView add_view(IViewDescriptor viewDescriptor, PageLayoutConstraint constraint) {
		IView view = viewDescriptor.createView(this);
		add_view(view);
		return view;
	}

	@Override
	public void active_view(IView view) {
		super.active_view(view);
	}

	@Override
	public IView createView(IViewDescriptor viewDescriptor) {
		return viewDescriptor.createView(this);
	}

	protected IView showViewFromHistory(int size) {
		// The size argument is a count of entries, so the entry at size - 1 is shown. A count of 0
		// or -1 shows nothing and returns null.
		if (history.size() < 1 || size <= 0) {
			return null;
		}
		return showView(history.get(size - 1), false);
	}

	@Override
	protected boolean close(IView view, boolean force) {
		// Passing force skips the can_close check.
		if (!force) {
			if (!can_close(view)) {
				return false;
			}
		}

		// the history holds descriptors: a view made by a descriptor of its own (a page of the
		// sitemap) is found by that
		int lastIndex = history.lastIndexOf(view.getDescriptor());
		if (lastIndex >= 0) {
			history.remove(lastIndex);
		}

		// With history [A,B,A], closing A removes index 2, leaving [A,B]. A is still listed, so
		// its view is kept, and showViewFromHistory(2) then shows B.
		if (!history.contains(view.getDescriptor())) {
			super.close(view, true);
		}

		// Its result is ignored, and the close still reports true.
		showViewFromHistory(lastIndex);

		return true;

	}

	protected JComponent getContentPanel() {
		if (contentPanel == null) {
			contentPanel = createContentPanel();
		}
		return contentPanel;
	}

	protected JComponent createContentPanel() {
		return new Swing_panel(new BorderLayout());
	}

	protected Action getBackwardAction() {
		// Each call sets the icon from images/back.png and sets the name to getBackwardName(), or
		// to an empty string when that returns null.
		Action value = getActionMap().get("cmd_back");
		if (value != null) {
			Image image = Resources.getImage(History_page.class, "images/back.png");
			value.putValue(Action.SMALL_ICON, new ImageIcon(image));
			value.putValue(Swing_action.NAME, "");
			if (getBackwardName() != null) {
				value.putValue(Swing_action.NAME, getBackwardName());
			}
		}
		return value;
	}

	protected String getBackwardName() {
		return null;
	}

	protected String getNavigationGroupName() {
		return "Zur\u00fcck";
	}

	@Override
	protected JComponent createComponent() {
		Swing_panel component = new Swing_panel(new BorderLayout());
		component.add(getContentPanel(), BorderLayout.CENTER);
		component.setOpaque(false);
		return component;
	}

	/**
	 * Consulted by the back action only when more than one view is open; returning false keeps the
	 * active view open.
	 */
	protected boolean onBackward() {
		return true;
	}

	private static class HistoryPageActionHandler extends Swing_action {

		private final WeakReference<History_page> page;

		public HistoryPageActionHandler(String cmdID, History_page page) {
			this.page = new WeakReference<History_page>(page);
			setActionCommand(cmdID);
			setId("historyPageBackward");
			if ("cmd_back".equals(getActionCommand())) {

				setName("Dokument schlie\u00dfen");

			}
		}

		private final History_page getPage() {
			return page.get();
		}

		@Override
		protected boolean doExecute() {
			if ("cmd_back".equals(getActionCommand())) {

				History_page page = getPage();

				IView[] views = page.getViews();

				// With a single view, the page closes it without consulting onBackward.
				if (views.length == 1) {
					page.close(page.getActiveView());
					return true;
				}

				boolean result = page.onBackward();
				if (result) {
					page.close(page.getActiveView());
				}

				return true;
			}

			// Commands other than "cmd_back" are reported as not handled.
			return false;
		}

	}

}
