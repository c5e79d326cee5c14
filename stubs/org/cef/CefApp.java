/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the application: its app handlers, the scheme handler factories they register, and the clients.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.callback.CefSchemeRegistrar;
import org.cef.handler.CefAppHandler;

public class CefApp {

    private static final List<CefAppHandler> app_handlers = new ArrayList<>();
    private static CefApp instance;

    private final CefSettings settings;
    private final Map<String, CefSchemeHandlerFactory> scheme_handler_factories = new LinkedHashMap<>();
    private final List<String> custom_schemes = new ArrayList<>();

    private CefApp(CefSettings settings) {
        this.settings = settings == null ? new CefSettings() : settings;
    }

    public static synchronized void addAppHandler(CefAppHandler handler) {
        app_handlers.add(handler);
    }

    /** Nothing native to load: always ready. */
    public static boolean startup(String[] args) {
        return true;
    }

    /** The application; the first call lets the app handlers register their schemes and factories. */
    public static synchronized CefApp getInstance(String[] args, CefSettings settings) {
        if (instance == null) {
            instance = new CefApp(settings);
            CefSchemeRegistrar registrar = (scheme, is_standard, is_local, is_display_isolated, is_secure, is_cors_enabled, is_csp_bypassing, is_fetch_enabled) -> {
                instance.custom_schemes.add(scheme);
                return true;
            };
            for (CefAppHandler handler : new ArrayList<>(app_handlers)) handler.onRegisterCustomSchemes(registrar);
            for (CefAppHandler handler : new ArrayList<>(app_handlers)) handler.onContextInitialized();
        }
        return instance;
    }

    public static synchronized CefApp getInstance() {
        return getInstance(null, null);
    }

    public CefSettings settings() {
        return settings;
    }

    public CefClient createClient() {
        return new CefClient(this);
    }

    /** A factory for requests of the scheme; an empty domain takes every host. */
    public synchronized boolean registerSchemeHandlerFactory(String scheme_name, String domain_name, CefSchemeHandlerFactory factory) {
        scheme_handler_factories.put(scheme_name.toLowerCase() + "://" + (domain_name == null ? "" : domain_name.toLowerCase()), factory);
        return true;
    }

    /** The factory registered for the scheme and host (or for the scheme and any host). */
    public synchronized CefSchemeHandlerFactory scheme_handler_factory(String scheme, String host) {
        String s = scheme == null ? "" : scheme.toLowerCase();
        CefSchemeHandlerFactory factory = scheme_handler_factories.get(s + "://" + (host == null ? "" : host.toLowerCase()));
        return factory != null ? factory : scheme_handler_factories.get(s + "://");
    }
}
