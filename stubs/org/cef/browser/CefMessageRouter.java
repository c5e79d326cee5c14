/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the router of cefQuery calls of a page to Java handlers.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.browser;

import java.util.ArrayList;
import java.util.List;

import org.cef.handler.CefMessageRouterHandler;

public class CefMessageRouter {

    public static class CefMessageRouterConfig {
        public String jsQueryFunction = "cefQuery";
        public String jsCancelFunction = "cefQueryCancel";
    }

    private final CefMessageRouterConfig config;
    private final List<CefMessageRouterHandler> handlers = new ArrayList<>();

    private CefMessageRouter(CefMessageRouterConfig config) {
        this.config = config;
    }

    public static CefMessageRouter create(CefMessageRouterConfig config) {
        return new CefMessageRouter(config == null ? new CefMessageRouterConfig() : config);
    }

    public synchronized boolean addHandler(CefMessageRouterHandler handler, boolean first) {
        if (first) handlers.add(0, handler); else handlers.add(handler);
        return true;
    }

    /** Drops the handlers; a query routed after this finds none. */
    public synchronized void dispose() {
        handlers.clear();
    }

    public CefMessageRouterConfig config() {
        return config;
    }

    public synchronized List<CefMessageRouterHandler> handlers() {
        return new ArrayList<>(handlers);
    }
}
