package fad.app;

import fad.swingXt.Memento;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * A view shown on an application page. The page drives its life cycle: should-open, opened,
 * focus gained and lost, pre- and post-close, closed, dispose.
 */
public interface IView {

	String getId();

	String getName();

	JComponent getComponent();

	IApplicationPage getPage();

	void setPage(IApplicationPage page);

	IViewDescriptor getDescriptor();

	void setDescriptor(IViewDescriptor descriptor);

	/**
	 * The actions this view adds to the window's tool bar.
	 */
	Collection<Action> getActions();

	boolean is_ready();

	boolean canDispose();

	boolean canBeActive();

	void dispose();

	void on_view_opened(IApplicationPage page);

	void on_view_focus_gain();

	void on_view_focus_lost();

	void onPreViewClose();

	void onPostViewClose();

	void saveState(Memento memento);

	void restoreState(Memento memento);

	/**
	 * Called before the page adds this view.
	 */
	default void on_view_should_open(IApplicationPage page) {
	}

	/**
	 * Called on the closed view and on every view left on its page when a view closes.
	 */
	default void on_view_closed(IView view) {
	}

	/**
	 * The view that gets active when this one closes; null lets the page choose.
	 */
	default IView parent_view() {
		return null;
	}

	/**
	 * Receives a value the window shows for this view, such as "domain_object_count".
	 */
	default void set_value(String field_id, String value) {
	}
}
