package fad.swingXt;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The browser that a Swing_chrome_view shows its HTML in (the embedded Chromium, JCEF_browser).
 */
public interface Browser {

    /** Called with a browser once it is there. */
    @FunctionalInterface
    interface Callback<T> {
        void invoke(T browser);
    }

    /** Starts the browser runtime; once, before the first view is made. */
    static void init() {
        JCEF_browser.init();
    }

    static Browser create(Swing_chrome_view chrome_view, ExecutorService executor_service) {
        return new JCEF_browser(chrome_view, executor_service);
    }

    void dispose();

    boolean is_disposed();

    /** The native browser object. */
    Object real_object();

    ExecutorService executor_service();

    String html();

    String url();

    void load_url_and_wait(String url);

    void load_html_and_wait(String html);

    /** Patches the shown page to the given HTML; false when the page can't do it. */
    boolean merge_html(String html);

    /** Whether the page offers patching (merge_html). */
    boolean is_patch_enabled();

    void eval_js(String javascript_code);

    <T> T eval_js_and_return_value(String javascript_code);

    /** Whether the page defines the JavaScript object at the dotted path. */
    boolean is_js_available(String path);

    void make_transparent(boolean transparent);

    void emplace_values(Map<String, String> values);

    void emplace_js_java_bridge(Swing_chrome_view.JS_java_bridge bridge);

    Map<Object, Object> to_map(Object js_object);

    void set_js_value(String variable_name, String sub_key, Object value);

    void configure(Swing_chrome_view chrome_view);
}
