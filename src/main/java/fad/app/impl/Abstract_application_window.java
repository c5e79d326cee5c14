/*
 * Provides the shared behaviour of an application window that shows one page at a time, swaps
 * pages on request and keeps the title, the object count, the filter field and the bars in step
 * with that page. Subclasses supply the concrete Swing container through createWindowControl and
 * put page content into it through updatePageComponent. All other code reaches the container
 * lazily through getComponent; setComponent attaches one private handler that turns focus, closing
 * and resize events into calls on the registered window listeners. showPage or show build the
 * window on the event thread and register it with a window manager. close asks the advisor and the
 * page for consent, saves bounds into the application memento under the window id, and unregisters
 * and disposes the window.
 */
package fad.app.impl;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IPageListener;
import fad.app.IView;
import fad.app.IWindowConfigurer;
import fad.app.IWindowListener;
import fad.app.page.Application_page;
import fad.swingXt.GUIUtils;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_chrome_view;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_overlay_dialog;
import fad.swingXt.Swing_table;
import fad.swingXt.Swing_unified_toolbar;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.widget.statusbar.IStatusBar;
import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.PrintfFormat;
import fad.util.StringUtil;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

/**
 * default implementation of IApplicationWindow
 */
public abstract class Abstract_application_window implements IApplicationWindow {

    /**
     * Page now on display; null until the first showPage. Page switches move
     * domainObjectCountListener from the old page to this one so that only the visible page
     * updates the title and count.
     */
    protected IApplicationPage currentPage;

    /**
     * Filled in by initWindow from the application's manager when still null, and set back to null
     * by close before the advisor's onWindowClose runs.
     */
    private WindowManager windowManager;
    /**
     * Built on first use by getComponent; assign it only through setComponent so the event handler
     * is attached to it and removed from the one it replaces.
     */
    protected Container component;
    /**
     * refresh_window_title tries these in order and uses the first one for which
     * StringUtil.replacePlaceholders returns a non-null string; the second one lacks the
     * domainObjectCount placeholder, which is filled only when the count is above zero.
     */
    private String[] titleFormat = new String[]{"%applicationTitle% - %pageName% (%domainObjectCount%)",
            "%applicationTitle% - %pageName%",};

    /**
     * Set while close runs and reset in its finally block, so a nested close call, for example
     * from the Escape action, returns true at once instead of repeating the shutdown.
     */
    private boolean closing = false;
    protected Boolean modalWait = false;

    private IWindowConfigurer windowConfigurer;

    private Swing_action_list toolBarActionList;

    /**
     * Bean name that createPage looks up first; when that bean is an IApplicationPage it is used
     * in place of building a page from the descriptor.
     */
    private String applicationPageId = "applicationPage";

    /**
     * With no id, getId returns an empty string and getMemento returns null, so the window then
     * neither saves nor restores its bounds.
     */
    private String id = null;

    private Swing_action_list menuBarActionList;

    private IPageDescriptor pageDescriptor;

    /**
     * Sets, so registering the same listener twice gives a single notification; the fire methods
     * visit listeners in no fixed order.
     */
    private final Set<IWindowListener> wListeners = new HashSet<IWindowListener>();

    private final Set<IPageListener> pListeners = new HashSet<IPageListener>();

    /**
     * Fallback page class for createPage, used only when the descriptor gives no page_class.
     */
    private Class pageClass;

    /**
     * Window 0 is the main window, and closing it first closes all others; windows numbered above
     * 1 get Escape bound to close in applyConfiguration.
     */
    private int number = -1;

    private Swing_filter_field filterField;

    /**
     * Reacts to any property change fired by the current page, not only count changes, by
     * refreshing the title and the count display.
     */
    private final PropertyChangeListener domainObjectCountListener =
            event -> refresh_window();

    /**
     * One shared instance, so releaseListeners can remove exactly the listeners that setComponent
     * added.
     */
    private final ComponentEventHandler componentEventHandler =
            new ComponentEventHandler();

    /**
     * 获取标题模式
     *
     * @return
     */
    public String[] getTitleFormat() {
        return titleFormat;
    }

    /**
     * 设置标题模式
     *
     * @param newformat
     */
    public void setTitleFormat(String... newformat) {
        // Replaces the whole array; the new formats take effect on the next refresh_window_title
        // call.
        this.titleFormat = newformat;
    }

    /**
     * 创建指定编号的窗口
     *
     * @param key
     */
    public Abstract_application_window(int key) {
        this.number = key;
        init();
    }

    public Abstract_application_window() {
        // The number is the size of the application's window manager at construction, so the first
        // window built while that manager is empty gets number 0 and is treated as the main window
        // by close.
        this(Application.getWindowManager().size());
        init();
    }

    /**
     * 设置窗口id
     *
     * @param value
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Loads and shows a specified IPageDescriptor by given pageId
     */
    @Override
    public void showPage(String pageId) {
        // getPageDescriptor throws IllegalArgumentException when no descriptor bean has this id,
        // so nothing about the window changes in that case.
        final IPageDescriptor pageDescriptor = getPageDescriptor(pageId);
        showPage(pageDescriptor);
    }

    /**
     * Copies the advisor's toolbar and menu action lists into this window and makes the
     * application's window manager a page listener, so it hears every pageOpened and pageClosed
     * fired here.
     */
    private void init() {
        toolBarActionList = getAdvisor().getToolBarActionList();
        menuBarActionList = getAdvisor().getMenuBarActionList();
        addPageListener(Application.getWindowManager());
    }

    @Override
    public void setWindowManager(WindowManager _windowManager) {
        this.windowManager = _windowManager;
    }

    @Override
    public void setPageClass(Class _pageClass) {
        this.pageClass = _pageClass;
    }

    @Override
    public Class getPageClass() {
        return this.pageClass;
    }

    @Override
    public IWindowConfigurer getWindowConfigurer() {
        // Built on first access through initWindowConfigurer, which subclasses can override; a
        // configurer passed to setWindowConfigurer before that first access is used instead.
        if (windowConfigurer == null) {
            windowConfigurer = initWindowConfigurer();
        }
        return windowConfigurer;
    }

    /**
     * 设置基本窗口配置
     *
     * @param windowConfigurer
     */
    @Override
    public void setWindowConfigurer(IWindowConfigurer windowConfigurer) {
        this.windowConfigurer = windowConfigurer;
    }

    protected IWindowConfigurer initWindowConfigurer() {
        return new DefaultWindowConfigurer();
    }

    /**
     * 设置页面描述
     */
    @Override
    public void setPageDescriptor(IPageDescriptor _pageDescriptor) {
        this.pageDescriptor = _pageDescriptor;
    }

    /**
     * 获取页面描述
     */
    public IPageDescriptor getPageDescriptor() {
        return pageDescriptor;
    }

    @Override
    public void refresh() {
        // Filtering is set up before the title and count refresh, then the toolbar configuration
        // is applied for the current page.
        init_filtering();
        refresh_window();
        applyToolBarBarConfiguration(getPage());
    }

    public boolean hasFilterField() {
        // getFilterField creates the field on demand, so this call also builds it; it is false
        // only if a subclass overrides getFilterField to return null.
        return getFilterField() != null;
    }

    /**
     * 初始化过滤器
     */
    private void init_filtering() {
        if (hasFilterField()) {
            if (getPage() != null) {
                final IPageDescriptor looking_for = getPage().getDescriptor();

                // The field is wired to the Swing_table components found in the page component, so
                // a page without tables hides it even when its descriptor enables filtering.
                final List<Swing_table> tables = GUIUtils.components_by_class(getPage().getComponent(),
                        Swing_table.class);
                // Settings are applied on every call. The field stays
                // visible only if the page enables filtering and contains at least one
                // Swing_table.
                getFilterField().setVisible(
                        looking_for.isFilteringEnabled() && !tables.isEmpty());
                getFilterField().setPlaceholderText(
                        looking_for.getFilterFieldPlaceholder());
                // An empty array is passed when the page has no tables, which replaces any tables
                // set for the previous page.
                getFilterField().setFilterable(
                        tables.toArray(new Swing_table[tables.size()]));
            }
        }
    }

    // ---------------------------------------------------------
    // Show related
    // ---------------------------------------------------------
    @Override
    public void showPage() {
        // Without a descriptor the window is still built and shown, with currentPage left null.
        if (pageDescriptor != null) {
            showPage(pageDescriptor);
        } else {
            initWindow();
        }
    }

    public Swing_filter_field getFilterField() {
        if (filterField == null) {
            filterField = createFilterField();
        }
        return filterField;
    }

    private Swing_filter_field createFilterField() {
        Swing_filter_field filterField = new Swing_filter_field();
        filterField.setAutoCommitOnChangeEnabled(true);
        return filterField;
    }

    /**
     * 指示此对象的ui是否实例化
     *
     * @return
     */
    protected boolean isComponentRealized() {
        // Reads the field directly instead of calling getComponent, so checking does not create a
        // container that close would then dispose.
        return component != null;
    }

    @Override
    public void show() {
        // Builds the window without choosing a page; updatePageComponent and applyBarConfiguration
        // then run with whatever currentPage holds, possibly null.
        initWindow();
    }

    /**
     * Shows the IApplicationPage assigned to given pageDescriptor
     */
    @Override
    public void showPage(IPageDescriptor pageDescriptor) {
        // If a page with the same id is already showing we should exit.
        if (this.currentPage != null
                && this.currentPage.getId().equalsIgnoreCase(pageDescriptor.getId())) {
            // Ids are compared ignoring case, so a request for "orders" while "Orders" is shown
            // changes nothing and fires no pageOpened.
            return;
        }
        // Kept so a later showPage() with no argument can show this page again.
        this.pageDescriptor = pageDescriptor;
        if (hasFilterField()) {
            // Filter text from the previous page is cleared before the new page is set up.
            getFilterField().setText("");
        }
        // instantiate the page
        if (this.currentPage == null) {
            // For the first page the page exists before initWindow, so the event-thread task in
            // initWindow can place it and build bars for it.
            this.currentPage = createPage(pageDescriptor);
            initWindow();
            this.currentPage.on_show_page(this);
            makeVisible(component, true);
        } else {
            // On a switch the old page's state is saved into this window's memento, which is null
            // when the window has no id.
            final IApplicationPage oldPage = this.currentPage;
            if (oldPage != null) {
                oldPage.saveState(getMemento());
            }
            // Detached first so the old page can no longer refresh this window once it is
            // replaced.
            this.currentPage.removePropertyChangeListener(domainObjectCountListener);
            this.currentPage = createPage(pageDescriptor);
            // Bars are applied here for the new page and again inside
            // replacePageIfAllViewsAreReady after the swap.
            applyBarConfiguration(this.currentPage);
            replacePageIfAllViewsAreReady(oldPage, this.currentPage);

            init_filtering();
            this.currentPage.on_show_page(this);

        }
        // Both branches end here, so the listener always sits on the page now showing.
        this.currentPage.addPropertyChangeListener(domainObjectCountListener);
        // update title
        refresh_window();
        // Fired after the title refresh, so listeners such as the window manager see the window
        // already showing the new page.
        firePageOpened(currentPage);
    }

    /**
     * Dispatches pending events until every registered view of the page is ready.
     *
     * @param page
     */
    private void wait_and_paint_until_views_ready(IApplicationPage page) {
        // A page with no view array counts as ready at once; null entries in the array are
        // skipped.
        final IView[] registered_views = page.getViews();
        if (registered_views == null) {
            return;
        }
        final EventQueue eq = Toolkit.getDefaultToolkit()
                .getSystemEventQueue();
        // Each pass dispatches pending events before checking a view and starts over from the
        // first view when one is not ready; it returns only after one full pass finds every
        // non-null view ready, and keeps looping for as long as any view stays not ready.
        boolean ready = true;
        do {
            ready = true;
            for (final IView registered_view : registered_views) {
                if (registered_view == null) {
                    continue;
                }
                Swing.dispatch_pending_events(eq);
                if (!registered_view.is_ready()) {
                    ready = false;
                    break;
                }
            }
        } while (ready != true);
    }

    /**
     * Replaces the oldPage by the newPage if all views registered on the
     * newPage are ready.
     *
     * @param oldPage
     * @param newPage
     */
    protected void replacePageIfAllViewsAreReady(IApplicationPage oldPage,
                                                 IApplicationPage newPage) {
        // build the component of the new page
        newPage.getComponent();
        // getComponent on the new page builds its component so its views exist before the wait,
        // and the old page stays in place until they report ready.
        wait_and_paint_until_views_ready(newPage);
        // close old page
        if (oldPage != null) {
            // The old page is closed only after the new one is ready; updatePageComponent then
            // receives the old page so the subclass can replace its content with the current page.
            oldPage.close();
        }
        updatePageComponent(oldPage);
        // refresh the filtering
        init_filtering();
        applyBarConfiguration(newPage);
        if (oldPage != null) {
            // pageClosed for the old page is fired last, after the new page is placed and its bars
            // applied.
            firePageClosed(oldPage);
        }
    }

    /**
     * 获取窗口名称
     *
     * @return
     */
    protected String name_for_window_title() {
        // Subclasses can override this; it needs a non-null currentPage.
        return currentPage.name();
    }

    /**
     * 刷新标题
     */
    protected void refresh_window_title() {
        // Only Window containers carry a title; returning here also means a non-window container
        // never reads currentPage.
        if (!(getComponent() instanceof Window)) {
            return;
        }
        final String page_name = name_for_window_title();
        final String application_title = getAdvisor().application_title();
        final int domain_object_count = currentPage.domain_object_count();
        // Keys are the placeholder names without the percent signs; pageName is left out when the
        // page name is empty.
        final Map ctx = new HashMap();
        if (!Strings.isEmpty(page_name)) {
            ctx.put("pageName", page_name);
        }
        // A count of zero or less leaves domainObjectCount out of the context.
        if (domain_object_count > 0) {
            ctx.put("domainObjectCount", String.valueOf(domain_object_count));
        }
        ctx.put("applicationTitle", application_title);
        // Example: applicationTitle Shop, page name Orders and a count of 3 give "Shop - Orders
        // (3)" from the first format.
        for (final String format : getTitleFormat()) {
            final String title = StringUtil.replacePlaceholders("%", format, ctx);
            if (title != null) {
                setTitle(title);
                return;
            }
        }
        // fallback
        setTitle(Application.app_advisor().application_title());
    }

    /**
     * 刷新此（Iapplication_window）,将计数更新为当前页面。
     */
    @Override
    public void refresh_window() {
        refresh_window_title();
        // The count is shown only for a Swing_frame whose toolbar is a Swing_chrome_view; the
        // title above is refreshed in every case.
        if (!(getComponent() instanceof Swing_frame)) {
            return;
        }

        if (!(((Swing_frame) getComponent()).getToolBar() instanceof Swing_chrome_view)) {
            return;
        }
        final Swing_chrome_view title_pane = (Swing_chrome_view) ((Swing_frame) getComponent()).getToolBar();
        final int domain_object_count = currentPage
                .domain_object_count();
        String count = "";
        // Zero becomes an empty string so no count is shown; 12 becomes "12".
        if (domain_object_count == 0) {
            count = "";
        } else {
            count = String.valueOf(domain_object_count);
        }

        title_pane.set_value("domain_object_count", count);
        // The same value is pushed to the page's active view, when it has one.
        final IView view = getPage().getActiveView();
        if (view != null) {
            view.set_value("domain_object_count", count);
        }

    }

    /**
     * 返回真正的窗口控件
     */
    @Override
    public Container getComponent() {
        // Created through setComponent so the event handler is attached to the new container.
        if (component == null) {
            setComponent(createWindowControl());
        }
        return component;
    }

    @Override
    public void sprintfTitle(Object[] objs) {
        // The configurer's title is used as the pattern for PrintfFormat and filled with the given
        // objects, replacing whatever title the window had.
        final String title = getWindowConfigurer().getTitle();
        final PrintfFormat pf = new PrintfFormat(title);
        setTitle(pf.sprintf(objs));
    }

    protected void setTitle(String _title) {
        // Only JFrame and JDialog containers get a title; other containers ignore the call.
        final Container wnd = getComponent();
        if (wnd instanceof JFrame) {
            ((JFrame) wnd).setTitle(_title);
        }
        if (wnd instanceof JDialog) {
            ((JDialog) wnd).setTitle(_title);
        }
    }

    /**
     * 定位此窗口
     *
     * @param aWindow <p>
     */
    protected void prepareWindowForView(Container aWindow) {
        // 1: maximize the window
        if (getWindowConfigurer().getInitialDimensionType() == 1) {
            final Container wnd = getComponent();
            if (wnd instanceof JFrame) {
                ((JFrame) wnd).setExtendedState(((JFrame) wnd).getExtendedState() | Frame.MAXIMIZED_BOTH);
            }
        } else {
            // -1 in either width or height means no initial size is configured.
            final int w = getWindowConfigurer().getInitialWidth();
            final int h = getWindowConfigurer().getInitialHeight();
            if (w != -1 && h != -1) {
                getComponent().setSize(getWindowConfigurer().getInitialDimension());
            } else {
                // A dialog with no configured size is packed and then grown to at least 640 by
                // 440; for example a packed 500 by 600 dialog ends up 640 by 600. Other containers
                // keep their size.
                if (getComponent() instanceof Swing_dialog) {
                    ((Swing_dialog) getComponent()).pack();
                    final int ww = Math.max(getComponent().getWidth(), 640);
                    final int hh = Math.max(getComponent().getHeight(), 440);
                    getComponent().setSize(ww, hh);
                }
            }
        }
        // Positioning applies only to Window containers.
        if (!(getComponent() instanceof Window)) {
            return;
        }
        // 1: center over parent, 2: center on screen, 3: explicit position
        final int initialPositionType = getWindowConfigurer()
                .getInitialPositionType();
        // Any other position type falls through to placement by the platform, except on Windows
        // 9x.
        if (initialPositionType == 1) {
            Swing.center((Window) getComponent());
        } else if (initialPositionType == 2) {
            Swing.centerOnScreen((Window) getComponent());
        } else if (initialPositionType == 3) {
            final Point p =
                    (Point) getWindowConfigurer().getInitialPositionValue();
            // A type 3 window with no stored point keeps its current location.
            if (p != null) {
                getComponent().setLocation(p);
            }
        } else if (!SystemUtil.isWindows9x()) {
            ((Window) getComponent()).setLocationByPlatform(true);
        }
        // get memento
        final Memento m = getMemento();
        restoreState(m);
    }

    /**
     * Recreates the IView components of the active page and therefore clears
     * any page content. Should only be used if you don't have to store any
     * information in your view UI elements.
     */
    @Override
    public void refreshPage() {
        // Does nothing when no page is shown.
        final IApplicationPage oldPage = getPage();
        if (oldPage == null) {
            return;
        }
        final IPageDescriptor pageDescriptor = oldPage.getDescriptor();
        // The listener moves to the new page before the old one closes; unlike showPage, this path
        // fires no page events and does not reapply the bars or filtering.
        oldPage.removePropertyChangeListener(domainObjectCountListener);
        currentPage = createPage(pageDescriptor);
        currentPage.addPropertyChangeListener(domainObjectCountListener);
        oldPage.close();
        updatePageComponent(oldPage);
    }

    @Override
    public WindowManager getWindowManager() {
        return windowManager;
    }

    @Override
    public boolean isClosing() {
        return closing;
    }

    @Override
    public boolean close() {
        try {
            // A close already under way reports success to the nested caller.
            if (closing) {
                return true;
            }
            closing = true;
            // If the advisor vetoes, the window stays fully open; the finally block clears the
            // flag so a later close can try again.
            if (!getAdvisor().on_window_should_close(this)) {
                return false;
            }
            // 关闭主窗口
            if (number == 0) {
                // Only a main window that is a JFrame closes the others first; the first one that
                // refuses stops the close and leaves this window open, while windows already
                // closed stay closed.
                if (getComponent() instanceof JFrame) {
                    final IApplicationWindow[] wnds = getWindowManager().getWindows();
                    // Iterates over the array from getWindows, not the manager itself, while each
                    // closed window removes itself from its manager.
                    for (int i = 0; i < wnds.length; i++) {
                        if (wnds[i].getNumber() != 0) {
                            if (!wnds[i].close()) {
                                return false;
                            }
                        }
                    }
                }
            }
            final IApplicationPage page = getPage();

            // A page that refuses to close keeps the window open.
            if (page != null && !page.close()) {
                return false;
            }
            // State is saved while the component and page are still intact, before listeners are
            // cleared and the component is disposed.
            saveState(getMemento());
            if (page != null) {
                firePageClosed(page);
            }
            // Both listener sets are emptied after pageClosed so no later event reaches old
            // listeners.
            pListeners.clear();
            wListeners.clear();
            final WindowManager ownManager = getWindowManager();
            // The manager reference is cleared before onWindowClose, so the advisor sees a window
            // with no manager.
            setWindowManager(null);
            getAdvisor().onWindowClose(this);

            // A separate manager assigned through setWindowManager is cleaned up as well; the
            // window is then always removed from the application's manager.
            if (ownManager != null && ownManager != Application.getWindowManager()) {
                ownManager.remove(this);
            }
            Application.getWindowManager().remove(this);

            // A container never built is not created just to be disposed.
            if (isComponentRealized()) {
                releaseListeners();

                if (getComponent() instanceof Window) {
                    ((Window) getComponent()).dispose();
                }
                if (getComponent() instanceof Swing_overlay_dialog) {
                    getComponent().setVisible(false);
                }
            }
            // Runs only after a close that completed; every path that returns false skips it.
            getAdvisor().onPostWindowClose(this);
            return true;
        } finally {
            closing = false;
        }
    }

    /**
     * 使窗口可见
     *
     * @param _component <p>
     */
    protected void makeVisible(Container _component, boolean state) {
        // Validation lays out the container before it is shown.
        _component.validate();
        _component.setVisible(true);
    }

    /***************************************************************************
     * 此（IApplicationWindow）窗口将构建并显示。
     **************************************************************************/
    protected void initWindow() {
        // On an advisor veto the window is not registered and no component is built.
        if (!getAdvisor().on_window_should_open(this)) {
            return;
        }
        WindowManager wm = null;
        wm = getWindowManager();
        // Falls back to the application's window manager and keeps it for close.
        if (wm == null) {
            wm = Application.getWindowManager();
            setWindowManager(wm);
        }
        // The window is added on every initWindow call.
        wm.add(this);
        // make sure the advisor's executor service exists
        getAdvisor().executor_service();
        // Component work runs on the event thread in this order: build the container, apply icon,
        // Escape key and title, size and position it and restore saved bounds, place the page, set
        // up filtering and bars, then tell the advisor the window opened.
        Swing.dispatch_to_edt(() -> {
            getComponent();
            applyConfiguration(getComponent());
            prepareWindowForView(getComponent());
            updatePageComponent(null);
            init_filtering();
            applyBarConfiguration(currentPage);
            getAdvisor().on_window_opened(this);
        });
    }

    @Override
    public void addPageListener(IPageListener listener) {
        // A listener already in the set is not added again.
        pListeners.add(listener);
    }

    @Override
    public void addWindowListener(IWindowListener windowListener) {
        wListeners.add(windowListener);
    }

    @Override
    public void removeWindowListener(IWindowListener windowListener) {
        wListeners.remove(windowListener);
    }

    @Override
    public IApplicationPage getPage() {
        return currentPage;
    }

    /**
     * Removes an IPageListener from the MVC architecture. If the listener is
     * not currently registered, nothing will be done.
     *
     * @param listener The IPageListener to remove
     */
    @Override
    public void removePageListener(IPageListener listener) {
        pListeners.remove(listener);
    }

    /**
     * Each registered page listener is told about the opened page.
     */
    private void firePageOpened(IApplicationPage page) {
        for (final IPageListener pListener : pListeners) {
            pListener.pageOpened(page);
        }
    }

    /**
     * Focus gain is reported to window listeners as windowActivated, and focus loss below as
     * windowDeactivated.
     */
    private void fireWindowGainedFocus() {
        for (final IWindowListener wListener : wListeners) {
            wListener.windowActivated(this);
        }
    }

    private void fireWindowResizing() {
        for (final IWindowListener wListener : wListeners) {
            wListener.windowResizing(this);
        }
    }

    private void fireWindowLostFocus() {
        for (final IWindowListener wListener : wListeners) {
            wListener.windowDeactivated(this);
        }
    }

    private void fireWindowClosing() {
        for (final IWindowListener wListener : wListeners) {
            wListener.windowClosing(this);
        }
    }

    public Application_advisor getAdvisor() {
        // Every window shares the application's single advisor; nothing is stored per window.
        return Application.app_advisor();
    }

    private void firePageClosed(IApplicationPage page) {
        for (final IPageListener pListener : pListeners) {
            pListener.pageClosed(page);
        }
    }

    @Override
    public void setApplicationPageId(String id) {
        applicationPageId = id;
    }

    @Override
    public String getApplicationPageId() {
        return applicationPageId;
    }

    /**
     * Throws IllegalArgumentException when pageId names no descriptor bean.
     */
    protected IApplicationPage createPage(String pageId) {
        return createPage(getPageDescriptor(pageId));
    }

    /**
     * @param descriptor <p>
     */
    protected IApplicationPage createPage(IPageDescriptor descriptor) {
        // reuse a configured application page bean if there is one
        final String beanName = getApplicationPageId();
        // Choice order: a bean named by applicationPageId, then the descriptor's page_class, then
        // this window's pageClass, then a plain Application_page; a descriptor with no page_class
        // in a window with no pageClass gives an Application_page.
        final Object obj = Application.getInstance().getBean(beanName);
        if (obj instanceof IApplicationPage) {
            final IApplicationPage page = (IApplicationPage) obj;
            page.setApplicationWindow(this);
            page.setDescriptor(descriptor);
            return page;
        } else {
            // The descriptor's page class comes first, then the one set on this window.
            final Class cls = descriptor.page_class() != null ? descriptor.page_class() : getPageClass();
            // The class must implement IApplicationPage, otherwise the cast below throws
            // ClassCastException.
            if (cls != null) {
                final IApplicationPage page =
                        (IApplicationPage) BeanUtil.instantiate(cls);
                page.setApplicationWindow(this);
                page.setDescriptor(descriptor);
                return page;
            } else {
                return new Application_page(this, descriptor);
            }
        }
    }

    /**
     * @param pageId <p>
     */
    protected IPageDescriptor getPageDescriptor(String pageId) {
        // A bean that is missing or of another type both end in IllegalArgumentException.
        final Object pageDescriptor = Application.getInstance().getBean(pageId);
        if (pageDescriptor instanceof IPageDescriptor) {
            return (IPageDescriptor) pageDescriptor;
        }
        throw new IllegalArgumentException("no pageDescriptor: " + pageId + " found");
    }

    private void releaseListeners() {
        // Mirrors setComponent, which adds listeners only to Window containers.
        if (component instanceof Window) {
            ((Window) component).removeWindowFocusListener(componentEventHandler);
            ((Window) component).removeWindowListener(componentEventHandler);
            component.removeComponentListener(componentEventHandler);
        }
    }

    /**
     * 设置UI组件
     *
     * @param _component <p>
     */
    protected void setComponent(Container _component) {
        // The previous container's listeners are removed first so events from a replaced container
        // no longer reach this window.
        if (component != null) {
            releaseListeners();
        }
        this.component = _component;
        if (component instanceof Window) {
            ((Window) component).addWindowFocusListener(componentEventHandler);
            ((Window) component).addWindowListener(componentEventHandler);
            component.addComponentListener(componentEventHandler);
        }
    }

    /**
     * Subclasses build the concrete frame or dialog here; getComponent calls it once, on first
     * use.
     */
    protected abstract Container createWindowControl();

    /**
     * Receives the page being replaced, or null on first placement, and must put the current
     * page's component into the window.
     */
    protected abstract void updatePageComponent(IApplicationPage _activePage);

    /**
     * 应用程序图标部分
     *
     * @param _window <p>
     */
    protected void applyApplicationIcon(Container _window) {
        if (!(_window instanceof Window)) {
            return;
        }
        Image icon = null;
        try {
            // The relative path is resolved against the process working directory; when no such
            // file exists the window keeps its default icon, and any failure goes to Assert.debug.
            final File f = new File("icon.gif");
            if (f.exists()) {
                final URL url = f.toURI().toURL();
                icon = Toolkit.getDefaultToolkit().createImage(url);
                ((Window) _window).setIconImage(icon);
            }
        } catch (final Exception e) {
            Assert.debug(e);
        }
    }

    /**
     * @param page <p>
     */
    public void applyMenuBarConfiguration(IApplicationPage page) {
        if (getComponent() instanceof Swing_frame) {
            final Swing_frame applicationWindow = (Swing_frame) getComponent();
            // Menu
            if (getWindowConfigurer().getShowMenuBar()) {
                // The window's own menu action list is tried first; without one the factory's
                // default menu bar is used.
                JMenuBar menuBar = createMenuBar();
                if (menuBar == null) {
                    menuBar = Swing_action_factory.getInstance()
                            .createMenuBar();
                }

                // Debug
                final Swing_action_list debug_action = Action_mgr
                        .getInstance().getActionList("DEBUG");
                // The DEBUG menu is added to every window whose id is not "mainWindow"; getId
                // never returns null, so the comparison cannot fail on a missing id.
                if (debug_action != null && !getId().equals("mainWindow")) {
                    final JMenu debug_menu = Swing_action_factory.getInstance()
                            .createMenu(debug_action);
                    if (debug_menu != null) {
                        menuBar.add(debug_menu);
                    }
                }
                // A bar with no menus is not installed, so the frame keeps any earlier menu bar.
                if (menuBar != null && menuBar.getMenuCount() > 0) {
                    applicationWindow.setJMenuBar(menuBar);
                }
            }
        }
    }

    /**
     * @param page <p>
     */
    public void applyToolBarBarConfiguration(IApplicationPage page) {
        if (!(getComponent() instanceof Swing_frame)) {
            return;
        }
        final Swing_frame applicationWindow = (Swing_frame) getComponent();
        // ToolBar
        if (getWindowConfigurer().getShowToolBar()) {
        }
    }

    /**
     * @param page <p>
     */
    public void applyBarConfiguration(IApplicationPage page) {
        if (!(getComponent() instanceof Swing_frame)) {
            return;
        }
        final Swing_frame applicationWindow = (Swing_frame) getComponent();

        applyMenuBarConfiguration(page);

        applyToolBarBarConfiguration(page);

        // A new status bar is created and set each time this runs with the status bar enabled.
        if (getWindowConfigurer().getShowStatusBar()) {
            // StatusBar
            applicationWindow.setStatusBar(createStatusBar((Window) component));
        }

    }

    /**
     * 应用默认配置（图标，StatusBar，ToolBar，MenuBar）
     *
     * @param _window <p>
     */
    protected void applyConfiguration(Container _window) {
        applyApplicationIcon(_window);
        // Escape with no modifiers, matched on key press.
        final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        InputMap map = null;
        ActionMap amap = null;
        if (_window instanceof JFrame) {
            map = ((JFrame) _window).getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            amap = ((JFrame) _window).getRootPane().getActionMap();
        } else if (_window instanceof JDialog) {
            map = ((JDialog) _window).getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            amap = ((JDialog) _window).getRootPane().getActionMap();
        }
        if (map != null) {
            // Windows 0 and 1 get no Escape binding; higher-numbered windows close on Escape
            // through the cmd_close action below.
            if (getNumber() > 1) {
                map.put(ks, "cmd_close");
            }
        }
        // The action map used is that of the last matching container type, so an overlay dialog
        // uses its own map rather than a root pane's.
        if (_window instanceof Swing_frame) {
            amap = ((Swing_frame) _window).getRootPane().getActionMap();
        }
        if (_window instanceof Swing_frame) {
            ((Frame) _window).setTitle(getWindowConfigurer().getTitle());
        }
        if (_window instanceof JDialog) {
            final String title = getWindowConfigurer().getTitle();
            if (!Strings.isEmpty(title)) {
                ((JDialog) _window).setTitle(title);
            }
            amap = ((JDialog) _window).getRootPane().getActionMap();
        }
        if (_window instanceof Swing_overlay_dialog) {
            amap = ((Swing_overlay_dialog) _window).getActionMap();
        }
        // Binds cmd_close to close on this window; the action's result is whether the close went
        // through.
        amap.put("cmd_close", new Swing_action() {
            @Override
            public boolean doExecute() {
                return Abstract_application_window.this.close();
            }
        });
    }

    protected JMenuBar createMenuBar() {
        final Swing_action_factory sf = Application.getInstance()
                .getActionFactory();
        final Swing_action_list menuActionList = getMenuBarActionList();
        // Null tells applyMenuBarConfiguration to fall back to the factory's default bar.
        if (menuActionList != null) {
            return sf.createMenuBar(menuActionList);
        }
        return null;
    }

    /**
     * 创建JToolBar控件
     *
     * @param page
     * @return
     */
    protected JComponent createToolBar(IApplicationPage page) {
        final Swing_action_factory sf = Application.getInstance()
                .getActionFactory();
        final Swing_action_list toolBarActions =
                new Swing_action_list();
        // Page-level action lists are copied into new lists with the same __id__, so merging view
        // actions below changes the copies and never the page's own lists.
        Swing_action_list actionListCopy = null;
        // page level
        for (final Action action : page.getActions()) {
            if (action instanceof Swing_action_list) {
                actionListCopy = new Swing_action_list();
                actionListCopy.putValue("__id__", action.getValue("__id__"));
                for (final Action action2 : (Swing_action_list) action) {
                    actionListCopy.add(action2);
                }
                toolBarActions.add(actionListCopy);
            } else {
                toolBarActions.add(action);
            }
        }
        Object id;
        // view level
        for (final IView view : page.getViews()) {
            // A view action list whose __id__ matches a list already collected is merged into it;
            // for example, page list edit with cut and copy and view list edit with paste give one
            // edit list of cut, copy and paste. Everything else is appended.
            actionsFor:
            for (final Action action : view.getActions()) {
                id = action.getValue("__id__");
                // if there is a view action list and a page action list
                // with the same id, merge them
                if (action instanceof Swing_action_list) {
                    for (final Action action2 : toolBarActions) {
                        final Object id2 = action2.getValue("__id__");
                        if (id.equals(id2) && action2 instanceof Swing_action_list) {
                            try {
                                ((Swing_action_list) action2)
                                        .addAll(((Swing_action_list) action));
                            } catch (final ConcurrentModificationException e) {
                                // A merge that throws is reported to Assert.debug, and the view
                                // list is still not appended on its own.
                                Assert.debug("ConcurrentModificationException "
                                        + id2 + " view " + view.getId());
                            }
                            continue actionsFor;
                        }
                    }
                }
                toolBarActions.add(action);
            }
        }

        final Swing_unified_toolbar tb = sf.createUnifiedToolBar(toolBarActions);
        // The filter field sits on the right of the toolbar only when the page's descriptor
        // enables filtering.
        if (page.getDescriptor().isFilteringEnabled()) {
            tb.addComponentToRight(getFilterField());
        }
        tb.refresh();
        return tb;
    }

    /***************************************************************************
     * 设置工具栏Swing_action_List
     **************************************************************************/
    public void setToolBarActionList(Swing_action_list _toolBarActionList) {
        this.toolBarActionList = _toolBarActionList;
    }

    @Override
    public Swing_action_list getToolBarActionList() {
        return toolBarActionList;
    }

    @Override
    public Swing_action_list getMenuBarActionList() {
        return menuBarActionList;
    }

    public void setToolBarActionList(String actionListId) {
        final Action_mgr m = Application.getInstance().getActionManager();
        final Swing_action_list sal = m.getActionList(actionListId);
        // An unknown id leaves the current toolbar action list unchanged.
        if (sal != null) {
            toolBarActionList = sal;
        }
    }

    /**
     * 创建StatusBar控件
     *
     * @param _component <p>
     */
    protected IStatusBar createStatusBar(Window _component) {
        // The advisor first creates the status bar and then configures it; the configured result
        // is what the window installs.
        final IStatusBar statusBar = getAdvisor().createStatusBar(_component);
        return getAdvisor().configureStatusBar(statusBar, _component);
    }

    // ----------------------------------------------------------------------------------
    // State handling
    // ----------------------------------------------------------------------------------
    private void restoreBounds(Memento m) {

        // position
        final Double x = m.getDouble("x");
        final Double y = m.getDouble("y");

        // Location is restored only when both coordinates are stored; intValue truncates, so 120.7
        // becomes 120.
        if (x != null && y != null) {
            getComponent().setLocation(x.intValue(), y.intValue());
        }
        // dimension
        final Double width = m.getDouble("width");
        final Double height = m.getDouble("height");

        // Stored size is applied only to Swing_dialog and Swing_frame containers.
        if (width != null && height != null) {
            if (getComponent() instanceof Swing_dialog) {
                ((Swing_dialog) getComponent()).set_size_without_scale(
                        width.intValue(),
                        height.intValue());
            }
            if (getComponent() instanceof Swing_frame) {
                ((Swing_frame) getComponent()).set_size_without_scale(
                        width.intValue(),
                        height.intValue());
            }
        }
        // maximized
        if (getComponent() instanceof Frame) {
            final Frame _frame = (Frame) getComponent();
            // A stored true maximizes the frame; false or missing leaves its state unchanged.
            final Boolean maximized = m.getBoolean("maximized");
            if (maximized != null && maximized) {
                _frame.setExtendedState(_frame.getExtendedState()
                        | Frame.MAXIMIZED_BOTH);
            }

        }

    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public String getId() {
        // A null id is reported as an empty string.
        return Strings.nullToEmpty(id);
    }

    /**
     * 恢复窗口状态
     *
     * @param state <p>
     */
    @Override
    public void restoreState(Memento state) {
        if (state != null) {
            restoreBounds(state);
        }
    }

    @Override
    public Memento getMemento() {
        // An empty id gives a null memento; saveState and restoreState both return early on null.
        if ("".equals(getId())) {
            return null;
        }
        final Memento root = Application.getInstance().getMemento();
        // Reuses the child with this id or creates a window child for it, so repeated calls for
        // one window return the same node.
        Memento m = root.getChildById(getId());
        if (m == null) {
            m = root.createChild("window", getId());
        }
        return m;
    }

    /**
     * save size, location + page name
     */
    @Override
    public void saveState(Memento windowState) {

        if (windowState == null) {
            return;
        }
        final Container window = getComponent();
        boolean maximized = false;
        // Maximized is always stored as false on macOS; minimized comes from the ICONIFIED bit of
        // the frame state.
        if (window instanceof JFrame) {
            maximized = !SystemUtil.is_mac()
                    && ((((JFrame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
            // maximized
            windowState.putBoolean("maximized", maximized);
            // minimized
            windowState.putBoolean(
                    "minimized",
                    (((JFrame) window).getExtendedState() & Frame.ICONIFIED) != 0);
        }
        // position
        final Point location = getComponent().getLocation();
        // dimension
        final Dimension dimension = getComponent().getSize();

        windowState.putDouble("x", location.getX());
        windowState.putDouble("y", location.getY());
        // Size is skipped while maximized, so the stored size stays the last normal size.
        if (!maximized) {
            windowState.putDouble("width", dimension.getWidth());
            windowState.putDouble("height", dimension.getHeight());
        }
        // current page
        if (getPage() != null) {
            // The page id is stored as startingPage.
            windowState.putString("startingPage", getPage().getId());
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean execute(String command, Map<Object, Object> params)
            throws Throwable {
        // Only cmd_refresh and cmd_close are handled; any other command returns false.
        if ("cmd_refresh".equals(command)) {
            refreshPage();
            return true;
        } else if ("cmd_close".equals(command)) {
            return close();
        }
        return false;
    }

    @Override
    public boolean hasAction(String command) {
        if ("cmd_refresh".equals(command)) {
            return true;
        } else if ("cmd_close".equals(command)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled(String command) {
        // Every command this window knows is always enabled.
        return hasAction(command);
    }

    @Override
    public void addStateListener(ActionStateListener listener) {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removeStateListener(ActionStateListener listener) {
    }

    /**
     * make the window the active window
     */
    @Override
    public abstract void setAsActive();

    /**
     * One object serves as window, focus and component listener, so a single add or remove call in
     * setComponent and releaseListeners covers each role.
     */
    private class ComponentEventHandler extends WindowAdapter implements
            ComponentListener {

        ComponentEventHandler() {
            super();
        }

        @Override
        public void windowActivated(WindowEvent e) {
        }

        @Override
        public void windowGainedFocus(WindowEvent e) {
            // Forwards focus gain to window listeners as windowActivated.
            fireWindowGainedFocus();
        }

        @Override
        public void windowLostFocus(WindowEvent e) {
            // Forwards focus loss as windowDeactivated.
            fireWindowLostFocus();
        }

        @Override
        public void windowClosing(WindowEvent event) {
            // Only notifies window listeners; close is not called from here.
            fireWindowClosing();
        }

        /**
         * @see WindowListener#windowClosed(WindowEvent)
         */
        @Override
        public void windowClosed(WindowEvent _e) {
            // Calls this window's dispose, which is empty in this class and left to subclasses to
            // override.
            dispose();
        }

        /**
         * @see ComponentListener#componentResized(ComponentEvent)
         */
        @Override
        public void componentResized(ComponentEvent _event) {
            // Each resize event is forwarded as windowResizing.
            fireWindowResizing();
        }

        /**
         * @see ComponentListener#componentMoved(ComponentEvent)
         */
        @Override
        public void componentMoved(ComponentEvent _event) {
        }

        /**
         * @see ComponentListener#componentShown(ComponentEvent)
         */
        @Override
        public void componentShown(ComponentEvent _event) {
        }

        /**
         * @see ComponentListener#componentHidden(ComponentEvent)
         */
        @Override
        public void componentHidden(ComponentEvent _event) {
        }
    }
}
