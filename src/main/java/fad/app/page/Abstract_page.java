/*
 * Forms the base of an application page: it holds an ordered list of views, tracks which one is
 * active, and shows the page as a lazily built Swing panel. Views enter through showView or
 * add_view and leave through close, and each step sends callbacks to the view, to registered view
 * listeners and to the application advisor. A shared ViewEventListener watches the views'
 * components and the tables inside them, and recounts rows and selected rows into two bound
 * properties. Window events reach the page through a weakly held listener. State is saved to and
 * restored from a memento under the window's memento.
 */
package fad.app.page;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IPageLayoutBuilder;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.IViewListener;
import fad.app.IWindowListener;
import fad.app.impl.Application;
import fad.collection.event.ModificationListEvent;
import fad.collection.event.ModificationListListener;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.dialog.ButtonAreaDialog;
import fad.util.Assert;

import fusion.lang.Objects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class Abstract_page implements IApplicationPage, IPageLayoutBuilder {

    /**
     * Replaced, and the window listener moved, by setApplicationWindow; the two-argument
     * constructor calls it before init.
     */
    private IApplicationWindow window = getApplicationWindow();

    private final Swing_action_list actions = new Swing_action_list();

    private IPageDescriptor descriptor;

    /**
     * Kept in insertion order; active_view() searches it from the end, so later views are
     * preferred.
     */
    protected List<IView> views = new ArrayList<>();
    /**
     * True only while close() runs; componentHierarchyChanged skips recounting while it is set.
     */
    private boolean closing = false;
    /**
     * Set by close() after it has already sent focus-lost for the active view, so close(view,
     * force) does not send it a second time for that view.
     */
    private IView focusLostOnClose;
    private int domainObjectCount = 0;
    private final PropertyChangeSupport ps = new PropertyChangeSupport(this);
    private final ViewEventListener viewEventListener = new ViewEventListener(this);

    private IView lastView;
    private Listener listener;
    private IView activeView;
    private final ActionMap actionMap = new ActionMap();

    private final EventListenerList listeners = new EventListenerList();

    private JComponent component;
    private KeyboardFocusManager focusManager;
    /**
     * When non-null, replaces the button-bar actions gathered from the views.
     */
    private Collection<Action> actions_for_button_bar;

    public Abstract_page() {
        init();
    }

    public Abstract_page(final IApplicationWindow window, final IPageDescriptor descriptor) {
        setApplicationWindow(window);
        setDescriptor(descriptor);
        init();
    }

    @Override
    public void refresh() {
        getApplicationWindow().refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        ps.addPropertyChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        ps.removePropertyChangeListener(listener);
    }

    @Override
    public Memento getMemento() {
        // Page mementos live under the window's memento, so without a window id there is nowhere
        // to store them.
        final String id = getApplicationWindow().getId();
        if (id == null) {
            return null;
        }
        Memento memento = null;
        final Memento childById = Application.getInstance()
                .getMemento()
                .getChildById(id);
        // When the application memento has no child for this window, the result stays null; a
        // missing page child is created on demand, keyed by this page's id.
        if (childById != null) {
            memento = childById.getChildById(getId());
            if (memento == null) {
                memento = childById.createChild("page", getId());
            }
        }
        return memento;
    }

    private void init() {
        initActions();
    }

    @Override
    public int domain_object_count() {
        return domainObjectCount;
    }

    @Override
    public int selected_domain_object_count() {
        return selected_row_count;
    }

    @Override
    public ActionMap getActionMap() {
        return actionMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<Action> actions_for_button_bar() {
        // An explicitly set collection wins; otherwise a new list is built from every view that
        // supplies actions on each call and is never cached.
        if (actions_for_button_bar != null) {
            return actions_for_button_bar;
        }
        final Swing_action_list swing_action_list = new Swing_action_list();
        for (final IView view : getViews()) {
            if (view instanceof Button_bar_action_supplier) {
                swing_action_list.addAll(((Button_bar_action_supplier) view).actions_for_button_bar());
            }
        }
        return swing_action_list;
    }

    @Override
    public void actions_for_button_bar(final Collection<Action> actions_for_button_bar) {
        this.actions_for_button_bar = actions_for_button_bar;
    }

    private void initActions() {

    }

    @Override
    public IView getView(final String id) {
        // A null id never matches, and null entries in the list are skipped.
        if (id == null) {
            return null;
        }
        for (final IView view : views) {
            if (view != null && id.equals(view.getId())) {
                return view;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return getDescriptor().getId();
    }

    /** {@inheritDoc} */
    @Override
    public int indexOf(final IView view) {
        return views.indexOf(view);
    }

    /** {@inheritDoc} */
    @Override
    public IView getView(final int i) {
        return views.get(i);
    }

    /** {@inheritDoc} */
    @Override
    public IView[] getViews() {
        // Returns a copy, so callers can close views while looping over the result without
        // touching the list.
        return views.toArray(new IView[views.size()]);
    }

    /** {@inheritDoc} */
    @Override
    public boolean contains(final IView view) {
        return views.contains(view);
    }

    public IView getLastView() {
        return lastView;
    }

    /** {@inheritDoc} */
    @Override
    public IView getActiveView() {
        return activeView;
    }

    /** {@inheritDoc} */
    @Override
    public JComponent getComponent() {
        // The field is assigned before on_page_open runs, so calls to getComponent from the layout
        // code or from the recount return this same panel instead of building it again.
        if (this.component == null) {
            this.component = new Page_component(this);
            this.component.add(createComponent());
            on_page_open();
        }
        return this.component;
    }

    /**
     * Root panel of the page; it holds the page only weakly, so the panel does not keep the page
     * reachable.
     */
    private static class Page_component extends Swing_panel {

        private final WeakReference<Abstract_page> page;

        Page_component(final Abstract_page abstract_page) {
            super(new BorderLayout());
            this.page = new WeakReference<>(abstract_page);
        }

        @Override
        public void addNotify() {
            super.addNotify();
        }
    }

    /**
     * Order matters: the descriptor adds the initial views first, then the dialog buttons are
     * rebuilt, then the newest view that can be active is activated, and finally the views restore
     * their saved state.
     */
    private void on_page_open() {
        getDescriptor().createInitialLayout(this);
        if (getApplicationWindow()
                .getComponent() instanceof ButtonAreaDialog dialog) {
            // Existing dialog buttons are removed so that opening the page again does not add a
            // second set.
            final Collection collection = actions_for_button_bar();
            dialog.removeAllButtons();
            register_default_button(Swing_action_factory.getInstance()
                    .createButtonBar(dialog, collection));
        }
        active_view();
        restoreState(getMemento());
    }

    /**
     * Only the button stored under "cmd_ok" becomes the default button; when there is none,
     * nothing is registered.
     */
    protected void register_default_button(final Map<String, AbstractButton> map) {
        register_default_button(map.get("cmd_ok"));
    }

    protected void register_default_button(final AbstractButton button) {
        // Buttons that are not JButtons are ignored, because the root pane accepts only a JButton
        // as its default.
        if (button != null && button instanceof JButton) {
            Swing.root_pane((Window) getApplicationWindow().getComponent()).setDefaultButton((JButton) button);
        }
    }

    protected JComponent createComponent() {
        return new Swing_panel(new BorderLayout()) {
            // empty;
        };
    }

    /**
     * Looks up the application bean with this id and fails with IllegalArgumentException if it is
     * not a view descriptor.
     */
    protected IViewDescriptor getViewDescriptor(final String id) {
        final Object bean = Application.getInstance()
                .getBean(id);
        if (bean instanceof IViewDescriptor) {
            return (IViewDescriptor) bean;
        } else {
            throw new IllegalArgumentException("no viewDescriptor: " + id + " found");
        }
    }

    /** {@inheritDoc} */
    @Override
    public IView showView(final IViewDescriptor descriptor) {
        // An existing view with the descriptor's id is reused. Otherwise a new view is created and
        // checked again by its own id; if a view with that id is already present, the new one is
        // disposed and the existing one is used, so each id appears at most once.
        IView view = findView(descriptor);
        if (view == null) {

            view = createView(descriptor);
            final IView existing = findView(view);
            if (existing != null) {
                view.dispose();
                view = existing;
            } else {
                add_view(view);
            }
        }

        // The view is activated in every case, including when it already existed.
        active_view(view);

        return view;
    }

    /** {@inheritDoc} */
    @Override
    public Swing_action_list getActions() {
        return actions;
    }

    /** {@inheritDoc} */
    @Override
    public IView showView(final String id) {
        final IViewDescriptor descriptor = getViewDescriptor(id);
        return showView(descriptor);
    }

    @Override
    public void set_active_view_on_close(final IView view) {
        // The parent is reactivated only if it is still in this page; otherwise the newest view
        // that can be active is chosen.
        final IView parentView = view.parent_view();
        if (parentView != null && views.contains(parentView)) {
            active_view(parentView);
        } else {
            active_view();
        }
    }

    @Override
    public void active_view() {
        // Walks from the newest view back. Example: with views A, B, C where C cannot be active, B
        // is activated; if none can be active, the active view stays as it was.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i)
                    .canBeActive()) {
                active_view(views.get(i));
                break;
            }
        }
    }

    // --------------------------------------------------------------------------
    // Activate view
    // --------------------------------------------------------------------------
    @Override
    public void active_view(final IView activeView) {
        // Activating the current view again returns here, so no repeated focus events or refreshes
        // are sent.
        if (activeView == this.activeView) {
            return;
        }
        if (this.activeView != null) {// deactivate
            fireFocusLost(this.activeView);
        }
        // The old view is kept in lastView so onWindowActivated can bring it back later.
        if (this.activeView != null) {
            lastView = this.activeView;
        }
        this.activeView = activeView;
        // Passing null only deactivates: the old view loses focus and no view gains it.
        if (activeView != null) {// activate
            componentHierarchyChanged(activeView);
            give_focus_to(activeView);
            getApplicationWindow().refresh();
            fireFocusGained(this.activeView);
        }
    }

    @Override
    public boolean isClosing() {
        return closing;
    }

    /**
     * Recounts rows and selected rows over every showing table in the page. The listeners are
     * removed before they are added again so that each table keeps only one registration however
     * often this runs.
     */
    private void componentHierarchyChanged(final IView view) {
        if (!isClosing()) {
            int rowCount = 0;
            int selectedCount = 0;
            for (final Swing_table swing_table : Swing.components_by_class(getComponent(),
                    Swing_table.class)) {
                if (swing_table.isShowing()) {
                    swing_table.removePropertyChangeListener(viewEventListener);
                    swing_table.addPropertyChangeListener(viewEventListener);
                    swing_table.getSelectionModel()
                            .removeListSelectionListener(viewEventListener);
                    swing_table.getSelectionModel()
                            .addListSelectionListener(viewEventListener);
                    rowCount += swing_table.getRowCount();
                    selectedCount += swing_table.getSelectedRowCount();
                    // The totals so far are published after each table, so the last showing table
                    // leaves the page-wide sums. Example: tables with 3 and 5 rows publish 3 and
                    // then 8. If no table is showing, both counts keep their old values.
                    selected_row_count(selectedCount);
                    setDomainObjectCount(rowCount);
                }
            }
        }
    }

    private int selected_row_count = 0;

    /**
     * Fires "selected_domain_object_count" only when the value really changes.
     */
    private void selected_row_count(final int selected_row_count) {
        final int previous = this.selected_row_count;
        this.selected_row_count = selected_row_count;
        final int current = selected_row_count;
        if (previous != current) {
            ps.firePropertyChange("selected_domain_object_count", previous, current);
        }
    }

    /**
     * PropertyChangeSupport does not send an event when the old and new int values are equal.
     */
    private void setDomainObjectCount(final int domainObjectCount) {
        final int previous = this.domainObjectCount;
        this.domainObjectCount = domainObjectCount;
        ps.firePropertyChange("domainObjectCount", previous, domainObjectCount);
    }

    /**
     * A null view may always be closed; otherwise the view decides through canDispose.
     */
    protected boolean can_close(final IView view) {
        if (view != null) {
            return view.canDispose();
        }
        return true;
    }

    @Override
    public boolean close(final IView view) {
        return close(view, false);
    }

    protected boolean close(final IView view, final boolean force) {

        // With force set, the view's veto is skipped.
        if (!force && !can_close(view)) {
            return false;
        }

        // Focus-lost is sent before activeView is cleared, so listeners still see the closing view
        // as active; during close() it was already sent and is skipped here.
        if (view == activeView) {
            if (view != focusLostOnClose) {
                fireFocusLost(view);
            }
            activeView = null;
        }
        fireViewClosing(view);
        // State is saved while the view is still part of the page, and its hierarchy listener is
        // removed so later events do not recount a closed view.
        view.saveState(getMemento());
        view.getComponent()
                .removeHierarchyListener(viewEventListener);

        this.views.remove(view);
        fireViewClosed(view);
        // A replacement is chosen only after the view has left the list, so the closing view
        // cannot be picked again.
        if (activeView == null) {
            set_active_view_on_close(view);
        }
        // The closed view is notified first and then disposed; the remaining views are told
        // afterwards.
        view.on_view_closed(view);
        view.dispose();
        for (final IView view1 : getViews()) {
            view1.on_view_closed(view);
        }

        // Both counts go back to zero after each close; they are recounted the next time a view is
        // activated or a table event arrives.
        selected_row_count(0);
        setDomainObjectCount(0);
        return true;
    }

    /**
     * Created lazily and then reused, so removeWindowListener gets the same instance that was
     * added.
     */
    private Listener getListener() {
        if (listener == null) {
            listener = new Listener(this);
        }
        return listener;
    }

    @Override
    public boolean close() {
        closing = true;
        try {
            if (activeView != null) {
                fireFocusLost(activeView);
                focusLostOnClose = activeView;
            }

            // Loops over a copy because close(view) removes from views; the order from the HashSet
            // is not the list order. The first view that refuses stops the loop and returns false,
            // and the views already closed stay closed.
            for (final IView view : new HashSet<>(views)) {
                if (!close(view)) {
                    return false;
                }
            }

            final ActionMap actionMap = getActionMap();
            if (actionMap != null) {
                actionMap.clear();
            }

            getApplicationWindow().removeWindowListener(getListener());

            return true;
        } finally {
            closing = false;
            focusLostOnClose = null;
        }
    }

    private boolean is_view_available(final IView view) {
        return findView(view.getId()) != null;
    }

    public IView findView(final IViewDescriptor descriptor) {
        return findView(descriptor.getId());
    }

    protected IView findView(final IView view) {
        return findView(view.getId());
    }

    protected IView findView(final String id) {
        // Searches a copy in no fixed order, so if several views shared an id, which one is
        // returned is not defined.
        for (final IView view : new HashSet<>(views)) {
            if (view.getId()
                    .equals(id)) {
                return view;
            }
        }
        return null;
    }

    public IView createView(final IViewDescriptor descriptor) {
        return descriptor.createView(this);
    }

    protected void on_view_should_add(final IView view) {
        fire_view_should_open(view);
    }

    protected void on_view_added(final IView view) {
        fireViewOpened(view);
    }

    protected void install_listeners(final IView view) {
        view.getComponent()
                .addHierarchyListener(viewEventListener);
    }

    /** {@inheritDoc} */
    @Override
    public void add_view(final IView view) {
        // The should-open callback runs before the view is attached to the page; the opened events
        // run only after it is in the list and its listeners are installed.
        on_view_should_add(view);
        view.setPage(this);
        views.add(view);
        install_listeners(view);
        on_view_added(view);
    }

    @Override
    public void onViewChanged(final IView view) {
        componentHierarchyChanged(view);
    }

    /** {@inheritDoc} */
    @Override
    public void setApplicationWindow(final IApplicationWindow window) {
        // Setting the same window again is a no-op, so the listener is not added twice; when the
        // window changes, the listener moves from the old one to the new one.
        if (this.window == window) {
            return;
        }
        if (this.window != null) {
            this.window.removeWindowListener(getListener());
        }
        this.window = window;
        this.window.addWindowListener(getListener());
    }

    /** {@inheritDoc} */
    @Override
    public IApplicationWindow getApplicationWindow() {
        return window;
    }

    /** {@inheritDoc} */
    @Override
    public void setDescriptor(final IPageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** {@inheritDoc} */
    @Override
    public IPageDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The view is told first, then the registered listeners, then the application advisor.
     */
    protected void fireFocusLost(final IView view) {
        view.on_view_focus_lost();
        for (final IViewListener listener : listeners.getListeners(IViewListener.class)) {
            listener.viewFocusLost(view);
        }
        Application.app_advisor()
                .viewFocusLost(view);
    }

    /**
     * Unlike focus-lost, neither the view nor the advisor is told here.
     */
    private void fireFocusGained(final IView view) {
        for (final IViewListener listener : listeners.getListeners(IViewListener.class)) {
            listener.viewFocusGained(view);
        }
    }

    private void fireViewClosing(final IView view) {
        view.onPreViewClose();
        Application.app_advisor()
                .viewClosing(view);
    }

    private void fireViewClosed(final IView view) {
        view.onPostViewClose();
        for (final IViewListener listener : listeners.getListeners(IViewListener.class)) {
            listener.viewClosed(view);
        }
        Application.app_advisor()
                .viewClosed(view);
    }

    private void fire_view_should_open(final IView view) {
        view.on_view_should_open(this);
    }

    private void fireViewOpened(final IView view) {
        view.on_view_opened(this);
        for (final IViewListener listener : listeners.getListeners(IViewListener.class)) {
            listener.viewOpened(this, view);
        }
        Application.app_advisor()
                .viewOpened(view);
    }

    /** {@inheritDoc} */
    @Override
    public void addViewListener(final IViewListener listener) {
        listeners.add(IViewListener.class, listener);
    }

    /** {@inheritDoc} */
    @Override
    public void removeViewListener(final IViewListener listener) {
        listeners.remove(IViewListener.class, listener);
    }

    /**
     * Give focus to given view
     * 
     * @param view
     *            {@link IView}
     * @return true if view gets focus
     */
    protected abstract boolean give_focus_to(final IView view);

    @Override
    public void restoreState(final Memento memento) {
        // Each view is given the memento from getMemento(), not the argument.
        for (final IView view : getViews()) {
            view.restoreState(getMemento());
        }
    }

    @Override
    public void saveState(final Memento memento) {
        for (final IView view : getViews()) {
            view.saveState(getMemento());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IView getViewForComponent(final Component component2) {
        // A menu item in a popup is mapped to the component that opened the popup, so context-menu
        // actions resolve to the view that owns the menu.
        Component component = component2;
        if (component instanceof JMenuItem) {
            final JPopupMenu ancestorOfClass = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class,
                    component);
            if (ancestorOfClass != null) {
                component = ancestorOfClass.getInvoker();
            }
        }
        // Climbs the parents until it reaches a view's root component; a ButtonPopupMenu continues
        // from its button, since its parent is not in the view's tree. Returns null when the top
        // is reached without a match.
        while (component != null) {
            for (final IView view : getViews()) {
                if (component == view.getComponent()) {
                    return view;
                }
            }
            if (component instanceof Swing_action_factory.ButtonPopupMenu) {
                component = ((Swing_action_factory.ButtonPopupMenu) component).getButton();
            } else {
                component = component.getParent();
            }
        }
        return null;
    }

    protected void onWindowActivated() {
        // Brings back the last view after a window activation, but only when no view is active, so
        // the current choice is not overridden.
        if (getLastView() != null && getActiveView() == null) {
            active_view(getLastView());
        }
    }

    protected void onWindowDeactivated() {

    }

    protected void onWindowResizing() {

    }

    /**
     * Forwards window events to the page; it holds the page weakly, so the window's listener list
     * does not keep the page reachable.
     */
    private static class Listener implements IWindowListener {

        private final WeakReference<Abstract_page> page;

        public Listener(final Abstract_page abstract_page) {
            page = new WeakReference<>(abstract_page);
        }

        @Override
        public void windowActivated(final IApplicationWindow window) {
            page.get()
                    .onWindowActivated();
        }

        @Override
        public void windowDeactivated(final IApplicationWindow window) {
            page.get()
                    .onWindowDeactivated();
        }

        @Override
        public void windowResizing(final IApplicationWindow window) {
            page.get()
                    .onWindowResizing();
        }

        @Override
        public void windowClosing(final IApplicationWindow window) {
            // nothing
        }
    }

    /**
     * One instance is shared by all views and tables of the page. It holds the page weakly, and
     * each handler does nothing once the page is gone.
     */
    private static final class ViewEventListener implements PropertyChangeListener, ListSelectionListener,
            HierarchyListener, ModificationListListener {

        private final WeakReference<Abstract_page> pageRef;

        public ViewEventListener(final Abstract_page abstract_page) {
            pageRef = new WeakReference<>(abstract_page);
        }

        private Abstract_page getPage() {
            return pageRef.get();
        }

        @Override
        public void hierarchyChanged(final HierarchyEvent event) {
            final JComponent component = (JComponent) Objects.cast(event.getComponent());
            final Abstract_page page = getPage();
            if (page == null) {
                return;
            }
            // Events from components outside any view of this page are ignored.
            final IView viewForComponent = page.getViewForComponent(component);
            if (viewForComponent == null) {
                return;
            }
            page.componentHierarchyChanged(viewForComponent);
        }

        private Abstract_page page() {
            final Abstract_page page = getPage();
            if (page == null) {
                Assert.debug("no page available %s");
                return null;
            }
            return page;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // Only "rowCount" changes lead to a recount; other table properties are ignored.
            if (!event.getPropertyName()
                    .equals("rowCount")) {
                return;
            }
            final Abstract_page page = page();
            if (page == null) {
                return;
            }
            // Starts at -1 so the count stays -1 when no table is showing. Example: showing tables
            // with 4 and 2 rows give -1, then 4, then 6.
            int rowCount = -1;
            for (final Swing_table swing_table : Swing.components_by_class(page.getComponent(),
                    Swing_table.class)) {
                if (swing_table.isShowing()) {
                    rowCount = (rowCount == -1 ? 0 : rowCount) + swing_table.getRowCount();
                }
            }
            page.setDomainObjectCount(rowCount);
        }

        @Override
        public void preModificationOccurred(final ModificationListEvent event) {
            // nothing
        }

        @Override
        public void postModificationOccurred(final ModificationListEvent event) {
            // nothing
        }

        @Override
        public void valueChanged(final ListSelectionEvent event) {
            // Events are ignored while the selection is still changing, so a drag selection is
            // counted once when it ends.
            if (event.getValueIsAdjusting()) {
                return;
            }
            final Abstract_page page = page();
            if (page == null) {
                return;
            }

            // Adds up the selected rows of every showing table; hidden tables count as zero.
            int selected_row_count = 0;
            for (final Swing_table swing_table : Swing.components_by_class(page.getComponent(),
                    Swing_table.class)) {
                if (swing_table.isShowing()) {
                    selected_row_count += swing_table.getSelectedRowCount();
                }
            }
            page.selected_row_count(selected_row_count);
        }
    }
}
