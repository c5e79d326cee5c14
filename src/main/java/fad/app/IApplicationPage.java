/*
 * Contract of a page inside an application window: it is tied to a descriptor and a window and
 * shows its views in one Swing component. It finds views by id, index or component, opens new ones
 * from an id or a descriptor, tracks the active one and closes them. Action lists, listeners and
 * Memento state complete it.
 */
package fad.app;

import fad.swingXt.Memento;
import fad.swingXt.action.Swing_action_list;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;

/**
 * A page of an application window, holding its views.
 */
public interface IApplicationPage {

	String getId();

	/**
	 * The page name the window shows in its title.
	 */
	default String name() {
		// Null when no descriptor has been set.
		return getDescriptor() != null ? getDescriptor().getName() : null;
	}

	/**
	 * The descriptor and the window are given through setters, so either may still be null; name()
	 * allows for a null descriptor.
	 */
	IPageDescriptor getDescriptor();

	void setDescriptor(IPageDescriptor descriptor);

	IApplicationWindow getApplicationWindow();

	void setApplicationWindow(IApplicationWindow window);

	JComponent getComponent();

	ActionMap getActionMap();

	Swing_action_list getActions();

	Collection<Action> actions_for_button_bar();

	void actions_for_button_bar(Collection<Action> actions);

	IView[] getViews();

	IView getView(String id);

	IView getView(int index);

	int indexOf(IView view);

	boolean contains(IView view);

	IView getActiveView();

	IView getViewForComponent(Component component);

	IView showView(String viewId);

	IView showView(IViewDescriptor descriptor);

	void active_view();

	void active_view(IView view);

	void set_active_view_on_close(IView view);

	void onViewChanged(IView view);

	int domain_object_count();

	int selected_domain_object_count();

	void refresh();

	/**
	 * Called by the window each time it has shown this page.
	 */
	default void on_show_page(IApplicationWindow window) {
	}

	boolean isClosing();

	boolean close(IView view);

	boolean close();

	void addViewListener(IViewListener listener);

	void removeViewListener(IViewListener listener);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	Memento getMemento();

	void saveState(Memento memento);

	void restoreState(Memento memento);
}
