/*
 * Embeds a Chromium-based browser in a Swing component, loads HTML text or URLs into it, and
 * pushes a map of path-to-value pairs into the page once it has loaded. Page scripts call back
 * into Java through a bridge object that forwards actions to the action dispatcher on the event
 * thread. Construction registers the view in a static list, then creates the browser and its
 * visual view; dispose_browser undoes both. The static initialize_chrome stores executors, a cache
 * directory and protocol handlers that later browser creation reads. Action-list popups are placed
 * centred below a rectangle and kept inside the window's horizontal span.
 */
package fad.swingXt;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.util.Object_pool;
import fad.util.SystemUtil;

import fusion.lang.Assert;
import fusion.lang.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import net.evvemex.ida.gui.Managed_app_view;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.network.CefRequest;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Swing_chrome_view extends JComponent {
    private static Browser_pool browser_pool;
    private static Object_pool<Browser> jx_browser_light_pool;
    private static Object_pool<Browser> jx_browser_heavy_pool;
    private static ExecutorService executor_service;
    private static ExecutorService single_executor_service;
    /**
     * Every constructor call adds the view here and only dispose_browser removes it, so a view
     * that is never disposed stays referenced by this list.
     */
    public static List<Swing_chrome_view> instances = new ArrayList<>();
    private Point point;
    private Component embedded_in;
    private Point component_point;
    private Container popup_menu;
    private Optional<Container> glass_pane;
    private Container content_pane;
    private Window window;

    /**
     * Default hook that declines the click by returning false; subclasses may override it.
     */
    protected boolean on_popup_click(final MouseEvent event) {
        return false;
    }

    /**
     * Resolves the window ancestor lazily and caches it; a null result is not cached, so later
     * calls try again, and removeNotify clears the cache so a re-added view finds its new window.
     */
    protected Window window() {
        if (this.window != null) {
            return this.window;
        }
        return this.window = Swing.window_ancestor(this);
    }

    /**
     * Cached the same way as window(), and cleared in removeNotify.
     */
    private Container content_pane() {
        if (this.content_pane != null) {
            return this.content_pane;
        }
        return this.content_pane = Swing.root_pane(this.window()).getContentPane();
    }

    /**
     * Returns null when this view is not among the glass pane's chrome views; in that case nothing
     * is cached and the search repeats on the next call.
     */
    private Container glass_pane() {
        if (this.glass_pane.isPresent()) {
            return this.glass_pane.get();
        }
        final Container root_glass_pane = (Container) Swing.root_pane(this.window()).getGlassPane();
        // only cached when this view lives inside the glass pane
        return Swing.components_by_class(root_glass_pane, Swing_chrome_view.class).contains(this)
                ? (this.glass_pane = Optional.ofNullable(root_glass_pane)).get() : null;
    }

    private Container configure_popup(final Container container) {
        return container;
    }

    protected JPopupMenu popup_by_id(final String action_list_id) {
        return this.popup_by_id(action_list_id, Optional.empty());
    }

    /**
     * Looks the list up in the Action_mgr singleton and returns null when no list has that id.
     */
    protected JPopupMenu popup_by_id(final String action_list_id, final Optional<String> arg) {
        final Swing_action_list action_list = Action_mgr.getInstance()
                .getActionList(action_list_id);
        if (action_list != null) {
            return Swing_action_factory.getInstance()
                    .createPopupMenu(action_list);
        }
        return null;
    }

    /**
     * Builds a new list on every call; two of its five actions share the command "cmd_new" and
     * differ only in their "config" parameter.
     */
    public Swing_action_list develop_actions_list() {
        final Swing_action_list action_list = new Swing_action_list();
        action_list.setName("Develop");
        Swing_action action = new Swing_action("cmd_new", "Inspectors / Statistics");
        action.putParameter("config", "evvemex/ima/app/debug/1.1/config.xml");
        action_list.add(action);
        action = new Swing_action("cmd_new", "IDA Sandbox");
        action.putParameter("config", "evvemex/ima/sandbox/1.1/config.xml");
        action_list.add(action);
        action_list.add(new Swing_action("cmd_import_data", "Kundendaten importieren (IMA-File)"));
        action_list.add(new Swing_action("cmd_create_timemachine", "Timemachine erzeugen"));
        action_list.add(new Swing_action("cmd_check_timemachine", "check timemachine documents"));
        return action_list;
    }

    /**
     * Default hooks that find nothing and execute nothing; subclasses override them.
     */
    protected Swing_action_base action_by_xpath(final String action_list_id) {
        return null;
    }

    protected JPopupMenu popup_by_xpath(final String action_list_id) {
        return null;
    }

    protected boolean execute_action(final String action) {
        return false;
    }

    protected boolean execute_action(final Swing_action_base action) {
        return false;
    }

    /**
     * Always returns true. Popups that are not a JPopupMenu must be a Swing_menu_window, because
     * the later branch casts to it.
     */
    boolean show_popup(final Component embedded_in, final MouseEvent event, final Container popup, final Rectangle rectangle) {
        final Window window_ancestor = Swing.window_ancestor(this);
        int own_offset = window_ancestor.getX();
        int own_width = window_ancestor.getWidth();
        // For a Swing_frame the root pane's x offset and width bound the popup, not the outer
        // window's.
        if (window_ancestor instanceof Swing_frame) {
            final Container root_pane = ((Swing_frame) window_ancestor).getRootPane();
            own_offset += root_pane.getX();
            own_width = root_pane.getWidth();
        }
        final Point own_screen_location = this.getLocationOnScreen();
        final Rectangle rect = Swing.size(rectangle);
        Dimension d = popup.getSize();
        if (popup instanceof JPopupMenu) {
            d = popup.getPreferredSize();
        }
        // centre the popup below the rectangle, kept inside the window's horizontal bounds
        final int y = rect.y + rect.height + own_screen_location.y + 2;
        // Example: rect.x 100, width 40, screen x 10, popup width 200 gives x = 100 + 20 + 10 -
        // 100 = 30; with own_offset 50 it is then raised to 50.
        int x = rect.x + rect.width / 2 + own_screen_location.x - d.width / 2;
        final int w = (popup instanceof JPopupMenu) ? popup.getPreferredSize().width : popup.getWidth();
        final int end_x = x + w;
        // A popup wider than the window keeps the left clamp, so its right edge overflows.
        if (x < own_offset) {
            x = own_offset;
        } else if (end_x > own_offset + own_width) {
            x = own_offset + own_width - w;
        }
        final Point point = new Point(x, y);
        // The screen point becomes coordinates relative to this view; JPopupMenu.show reads it
        // relative to embedded_in, which matches when the two are the same component.
        SwingUtilities.convertPointFromScreen(point, this);
        if (popup instanceof JPopupMenu) {
            Swing.invoke_later(() -> {
                ((JPopupMenu) popup).setLightWeightPopupEnabled(false);
                ((JPopupMenu) popup).show(embedded_in, point.x, point.y);
            });
        } else {
            Swing.invoke_later(() -> {
                // The menu-window branch converts back to screen coordinates using embedded_in,
                // because setLocation on a window takes screen coordinates.
                SwingUtilities.convertPointToScreen(point, embedded_in);

                final Container content_pane = ((Swing_menu_window) popup).getContentPane();
                if (content_pane instanceof JComponent) {
                    ((JComponent) content_pane).setBorder(new LineBorder(Color.decode("#C0C0C0"), 1));
                }
                popup.setLocation(point);
                popup.setVisible(true);
            });
        }
        return true;
    }

    /**
     * Static executors set by initialize_chrome; they are null until it has run.
     */
    protected ExecutorService executor_service() {
        return Swing_chrome_view.executor_service;
    }

    protected ExecutorService single_executor_service() {
        return Swing_chrome_view.single_executor_service;
    }

    /**
     * Prefers the shared executor and falls back to the single-thread one, which is what the
     * no-argument initialize_chrome leaves as the only executor.
     */
    private ExecutorService general_executor() {
        final ExecutorService service = this.executor_service();
        return service != null ? service : this.single_executor_service();
    }

    /**
     * Marking the DOM ready makes later set_value calls push at once. The bridge is installed
     * before the values are pushed, and the advisor is notified only when one exists.
     */
    protected void on_main_frame_loaded(final Browser browser) {
        this.is_dom_ready = true;

        browser.make_transparent(!isOpaque());

        this.emplace_js_java_bridge_impl();
        this.emplace_values();
        if (Application.app_advisor() != null) {
            Application.app_advisor().on_browser_main_frame_loaded(browser);
        }
    }

    /**
     * Does nothing without a window. A chrome view passed in affects only itself; any other
     * container affects every chrome view in its whole window, not just those under the container.
     */
    public static void heavy_chrome_view_enabled(final Container container, final boolean enabled) {
        final Window window = Swing.window_ancestor(container);
        if (window == null) {
            return;
        }
        final List<Component> embeddings = new ArrayList<>();
        if (container instanceof Swing_chrome_view) {
            embeddings.add(container);
        } else {
            embeddings.addAll(Swing.descendants(window, c -> c instanceof Swing_chrome_view));
        }
        for (final Component c2 : embeddings) {
            ((Swing_chrome_view) c2).enable_widget(enabled);
        }
    }

    /**
     * Starts true in the constructor.
     */
    private boolean widget_enabled;

    /**
     * Unchanged values are ignored. Without a browser view only the flag changes, and
     * emplace_browser_view reads it later. On macOS the native component is also removed and
     * re-added; elsewhere only visibility changes.
     */
    public void enable_widget(final boolean value) {
        if (this.widget_enabled != value) {
            this.widget_enabled = value;
            if (this.browser_view != null) {
                if (SystemUtil.is_mac()) {
                    if (!value) {
                        this.remove(this.browser_view.real_object());
                    } else {
                        this.add(this.browser_view.real_object(), "Center");
                    }
                }
                this.setVisible(value);
            }
        }
    }

    /**
     * Values set before the DOM is ready are kept and pushed by on_main_frame_loaded; each push
     * sends the whole map, not just this entry.
     */
    public void set_value(final String path, final String value) {
        this.values.put(path, value);
        if (this.is_dom_ready) {
            this.emplace_values();
        }
    }

    protected void emplace_values() {
        this.browser.emplace_values(this.values);
    }

    /**
     * The order matters: the native component is detached from its parent before the browser and
     * then its view are disposed. The view leaves instances even when it had no browser view.
     */
    public void dispose_browser() {
        if (this.browser_view != null) {
            final Browser browser = this.browser_view.browser();
            final Container peer = this.browser_view.parent();
            if (peer != null) {
                peer.remove(this.browser_view.real_object());
            }
            this.dispose_listeners(browser);
            this.destroy_browser_view(this.browser_view);
            this.browser_view = null;
        }
        instances.remove(this);
    }

    /**
     * Maps a path to its value; a later set_value for the same path replaces the earlier one.
     */
    protected final Map<String, String> values;
    private final Mode mode;

    /**
     * Heavy mode, not embedded, with an empty id, so toString falls back to the default form.
     */
    public Swing_chrome_view() {
        this(Mode.HEAVY, false, "");
    }

    /**
     * widget_enabled and values must be assigned before init, because init creates the browser
     * view and emplace_browser_view reads widget_enabled when adding it.
     */
    protected Swing_chrome_view(final Mode mode, final boolean embedded_mode, final String id) {
        this.widget_enabled = true;
        this.values = new HashMap<>();
        this.is_dom_ready = false;
        this.embedded_mode = embedded_mode;
        this.mode = mode;
        this.id = id;
        instances.add(this);
        this.init();
    }

    /**
     * Creates the browser first, then hands it to emplace_browser_view, and registers the
     * cmd_popup action in the component's action map.
     */
    private void init() {
        this.setLayout(Single_layout.SINGLE_LAYOUT);
        this.emplace_browser(this::emplace_browser_view);
        // a link "action:cmd_popup?id=.." of the page shows the action list of that id under the
        // mouse (popup_by_id); the browser hands it here, its component being in this view
        this.getActionMap().put("cmd_popup", new Swing_action_base("cmd_popup", "") {
            @Override
            protected boolean doExecute() {
                // A missing id parameter becomes an empty string before the lookup.
                final JPopupMenu popup = popup_by_id(Strings.nullToEmpty((String) getParameter("id")));
                if (popup == null) {
                    return false;
                }
                // A zero-size rectangle at the pointer centres the popup under the mouse, 2 pixels
                // down; a 120-pixel-wide menu starts 60 pixels left of the pointer.
                final Point mouse = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(mouse, Swing_chrome_view.this);
                return show_popup(Swing_chrome_view.this, null, popup, new Rectangle(mouse.x, mouse.y, 0, 0));
            }
        });
    }

    /**
     * Creates the view only once; a null or disposed browser yields no view, so a later call can
     * try again. When the widget is disabled the view is created but not added.
     */
    private void emplace_browser_view(final Browser browser) {
        if (this.browser_view == null) {
            this.browser_view = this.create_browser_view(browser);
            if (this.browser_view != null && this.widget_enabled) {
                this.add(this.browser_view.real_object(), "Center");
                Swing.revalidate_component(this.browser_view.real_object());
            }
        }
    }

    /**
     * Shared by all views; initialize_chrome adds to it under the set's own lock, and equal
     * handlers are kept once.
     */
    public static final Collection<Protocol_handler> protocol_handlers = new HashSet<>();
    protected Browser_view browser_view;
    protected Browser browser;

    /**
     * No cache directory, no handlers and no shared executor; a new single-thread executor runs
     * general tasks.
     */
    public static void initialize_chrome() {
        initialize_chrome(null, null, null, Executors.newSingleThreadExecutor());
    }

    /**
     * Each call overwrites the cache directory and both executors, while handlers accumulate
     * across calls.
     */
    public static void initialize_chrome(final File chromium_cache_directory, final Collection<Protocol_handler> protocol_handlers_in,
            final ExecutorService executor_service_in, final ExecutorService single_executor_service_in) {
        if (protocol_handlers_in != null) {
            synchronized (Swing_chrome_view.protocol_handlers) {
                Swing_chrome_view.protocol_handlers.addAll(protocol_handlers_in);
            }
        }
        Browser_base.chromium_cache_directory = chromium_cache_directory;
        Swing_chrome_view.executor_service = executor_service_in;
        Swing_chrome_view.single_executor_service = single_executor_service_in;
    }

    public Mode mode() {
        return this.mode;
    }

    /**
     * Disposes the browser itself; a null browser is ignored.
     */
    private void dispose_listeners(final Browser browser) {
        if (browser != null) {
            browser.dispose();
        }
    }

    protected void on_loading_state_changed() {
    }

    /**
     * Only a JCEF_browser gets the load handler, and of its events only the loading-state change
     * is forwarded, to on_loading_state_changed.
     */
    private Browser setup(final Browser browser) {
        if (browser instanceof JCEF_browser) {
            ((JCEF_browser) browser).add_load_handler(new CefLoadHandler() {
                @Override
                public void onLoadingStateChange(final CefBrowser cef_browser, final boolean is_loading,
                        final boolean can_go_back, final boolean can_go_forward) {
                    Swing_chrome_view.this.on_loading_state_changed();
                }

                @Override
                public void onLoadStart(final CefBrowser cef_browser, final CefFrame frame,
                        final CefRequest.TransitionType transition_type) {
                }

                @Override
                public void onLoadEnd(final CefBrowser cef_browser, final CefFrame frame, final int http_status_code) {
                }

                @Override
                public void onLoadError(final CefBrowser cef_browser, final CefFrame frame,
                        final CefLoadHandler.ErrorCode error_code, final String error_text, final String failed_url) {
                }
            });
        }
        return browser;
    }

    /**
     * The first call creates the browser and runs the callback on the calling thread; later calls
     * hand the callback to Application.dispatch_to_main.
     */
    private void emplace_browser(final Browser.Callback<Browser> browser_callback) {
        if (this.browser == null) {
            this.browser = this.create_browser();
            browser_callback.invoke(this.browser);
        } else {
            this.dispatch_to_main(() -> browser_callback.invoke(this.browser));
        }
    }

    /**
     * Passes this view and the shared executor, which may be null, to the browser factory.
     */
    private Browser create_browser() {
        return this.setup(Browser.create(this, this.executor_service()));
    }

    private Browser_view create_browser_view(final Browser browser) {
        if (browser != null && !browser.is_disposed()) {
            return Browser_view.create(browser, this);
        }
        return null;
    }

    private void destroy_browser_view(final Browser_view browser_view) {
        browser_view.dispose();
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
    }

    /**
     * The finally block runs even if super.addNotify throws. An enabled view added under a
     * Swing_frame whose wait pane is showing disables itself.
     */
    @Override
    public void addNotify() {
        try {
            super.addNotify();
        } finally {
            if (this.widget_enabled) {
                final Window w = Swing.window_ancestor(this);
                if (w instanceof Swing_frame) {
                    heavy_chrome_view_enabled(this, !((Swing_frame) w).isWaitPaneVisible());
                }
            }
        }
    }

    /**
     * Clearing the caches before detaching makes the next lookups re-resolve against whatever
     * hierarchy the view joins next.
     */
    @Override
    public void removeNotify() {
        this.content_pane = null;
        this.glass_pane = Optional.empty();
        this.window = null;
        super.removeNotify();
    }

    /**
     * Every "ima:/" in the page HTML becomes "/"; the pattern is applied as a regular expression.
     * Without a browser view the result is empty.
     */
    public String html_text() {
        if (this.browser_view != null) {
            return this.browser_view.browser().html()
                    .replaceAll("ima:/", "/");
        }
        return "";
    }

    private void dispatch_to_main(final Runnable runnable) {
        Application.dispatch_to_main(runnable);
    }

    /**
     * Passing false forces the full-load path, never the merge path.
     */
    public void reload_text() {
        if (text != null) {
            load_text(text, false);
        }
    }

    public void load_text(final String html_text) {
        this.load_text(html_text, true);
    }

    /**
     * A per-view named executor that runs the asynchronous HTML merges from load_text.
     */
    Managed_app_view.Single_executor executor = new Managed_app_view.Single_executor("Swing_chrome_view Executor");

    public void submit(final Consumer<Integer> integer_consumer) {
        executor.submit(integer_consumer);
    }

    /**
     * The text is stored first so reload_text replays the latest one. Merging runs only when this
     * is requested, the DOM is ready, the browser allows patching and the text is not empty; it
     * runs on this view's executor and re-pushes values only when merge_html returns true.
     * Otherwise the page is fully loaded and on_main_frame_loaded runs again, reinstalling the
     * bridge.
     */
    protected void load_text(final String html_text, final boolean ensure_native_peer) {
        this.text = html_text;
        if (ensure_native_peer && this.is_dom_ready && this.browser.is_patch_enabled() && !html_text.isEmpty()) {
            submit(integer -> {
                if (this.browser.merge_html(html_text)) {
                    this.emplace_values();
                }
            });
        } else {
            this.browser.load_html_and_wait(html_text);
            this.on_main_frame_loaded(this.browser);
        }
    }

    public void eval_js(final String js) {
        if (this.browser != null) {
            this.eval_js(this.browser, js);
        }
    }

    /**
     * Runs asynchronously on the general executor. An IllegalStateException from the browser is
     * dropped; other exceptions stay in the returned Future, which is not kept.
     */
    protected void eval_js(final Browser browser, final String js) {
        this.general_executor().submit(() -> {
            try {
                if (browser != null) {
                    browser.eval_js(js);
                }
            } catch (IllegalStateException ex) {
            }
        });
    }

    String text;
    private boolean is_dom_ready;
    private String url;

    /**
     * A null url is ignored. Unlike load_text, this does not call on_main_frame_loaded.
     */
    public void load_url(final String url) {
        if (url != null) {
            this.url = url;
            this.browser.load_url_and_wait(url);
        }
    }

    /**
     * Overridable factory; a new bridge is created on each full load.
     */
    protected JS_java_bridge create_java_bridge() {
        return new JS_java_bridge(this);
    }

    /**
     * Builds a demo frame holding one default view, all on the event thread, after initializing
     * Swing and the browser.
     */
    public static void main(final String[] args) {
        Swing.dispatch_to_edt(() -> {
            Swing.swing_initialize();
            Browser.init();
            final Swing_frame swing_frame = new Swing_frame();
            final Swing_chrome_view swing_chrome_view = new Swing_chrome_view();
            swing_chrome_view.load_url("http://www.golem.de");
            swing_frame.addComponent(swing_chrome_view);
            swing_frame.setSize(640, 480);
            swing_frame.setVisible(true);
        });
    }

    /**
     * Handlers live in the static protocol_handlers set; each names a protocol and answers
     * requests with a response.
     */
    public interface Protocol_handler {
        String protocol();

        Web_response on_request(Web_request request);
    }

    /**
     * Chosen at construction and returned unchanged by mode().
     */
    public enum Mode {
        LIGHT, HEAVY
    }

    /**
     * Holds two executors, but only the first has an accessor.
     */
    private static class Browser_pool {
        private final ExecutorService executor_service;
        private final ExecutorService single_executor_service;

        Browser_pool(final ExecutorService executor_service, final ExecutorService single_executor_service) {
            this.single_executor_service = single_executor_service;
            this.executor_service = executor_service;
        }

        ExecutorService executor_service() {
            return this.executor_service;
        }
    }

    private void emplace_js_java_bridge_impl() {
        this.browser.emplace_js_java_bridge(this.create_java_bridge());
    }

    /**
     * Holds the view through a weak reference, so the bridge kept by the browser does not keep the
     * view reachable; chrome_view() returns null once the view is collected.
     */
    public static class JS_java_bridge {
        private final WeakReference<Swing_chrome_view> chrome_view;

        protected JS_java_bridge(final Swing_chrome_view _chrome_view) {
            this.chrome_view = new WeakReference<>(_chrome_view);
        }

        public Swing_chrome_view chrome_view() {
            return this.chrome_view.get();
        }

        public void print(final String s) {
            System.err.println(s);
        }

        /**
         * The browser converts the script's JSON object to a map, which gains the view under
         * "__source__" and its window under "__window_source__". Execution is moved to the event
         * thread, and any Throwable there is rethrown wrapped in a RuntimeException.
         */
        public void action(final String action_id, final Object json_map) {
            final Window window = Swing.window_ancestor(this.chrome_view());
            final Map<Object, Object> m = this.chrome_view.get().browser.to_map(json_map);
            final Swing_chrome_view obj = Assert.checkNotNull(this.chrome_view.get());
            m.put("__source__", obj);
            m.put("__window_source__", window);
            Swing.dispatch_to_edt(() -> {
                try {
                    Action_dispatcher.getInstance().execute(action_id, m, obj);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }

        /**
         * Like action, but with the fixed command "cmd_model_set_value"; the caller's map is
         * modified in place by the two source entries.
         */
        public void set_model_value(final Map<Object, Object> m) {
            final Window window = Swing.window_ancestor(this.chrome_view());
            final Swing_chrome_view obj = Assert.checkNotNull(this.chrome_view.get());
            m.put("__source__", obj);
            m.put("__window_source__", window);
            Swing.dispatch_to_edt(() -> {
                try {
                    Action_dispatcher.getInstance().execute("cmd_model_set_value", m, obj);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }

        /**
         * Returns the absolute path of the registered file for that name, or null when the name is
         * not in file_map.
         */
        public String path_for_filename(final String _filename) {
            final File file = this.chrome_view().file_map.get(_filename);
            if (file != null) {
                return file.getAbsolutePath();
            }
            return null;
        }

        /**
         * Only spaces are escaped, as %20, before parsing; a URISyntaxException is reported
         * through Error_support, and the visit runs on the general executor.
         */
        public void open(final String file) {
            this.chrome_view().general_executor().submit(() -> {
                try {
                    final String proper_url = file.replaceAll(" ", "%20");
                    Hyperlink_visit_listener.visit(new URI(proper_url), this.chrome_view.get());
                } catch (URISyntaxException e) {
                    Error_support.report(e);
                }
            });
        }
    }

    /**
     * Maps names that page scripts pass to path_for_filename onto files.
     */
    protected final Map<String, File> file_map = new HashMap<>();
    private final boolean embedded_mode;
    private final String id;
    private static final boolean DEBUG_GRID = false;

    /**
     * An empty or missing id falls back to the default Component form.
     */
    @Override
    public String toString() {
        return Strings.isEmpty(this.id) ? super.toString() : this.id;
    }
}
