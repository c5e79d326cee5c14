/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a client: the handlers of its browsers, and the browsers it makes.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef;

import java.util.ArrayList;
import java.util.List;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefBrowser_swing;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.CefRendering;
import org.cef.browser.CefRequestContext;
import org.cef.handler.CefDialogHandler;
import org.cef.handler.CefDragHandler;
import org.cef.handler.CefFocusHandler;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

public class CefClient {

    private final CefApp app;
    private CefRequestHandler request_handler;
    private CefLoadHandler load_handler;
    private CefLifeSpanHandler life_span_handler;
    private CefKeyboardHandler keyboard_handler;
    private CefFocusHandler focus_handler;
    private CefDialogHandler dialog_handler;
    private CefDragHandler drag_handler;
    private final List<CefMessageRouter> message_routers = new ArrayList<>();

    CefClient(CefApp app) {
        this.app = app;
    }

    public CefApp app() {
        return app;
    }

    public CefBrowser createBrowser(String url, CefRendering rendering, boolean is_transparent, CefRequestContext context) {
        return new CefBrowser_swing(this, url);
    }

    public CefClient addRequestHandler(CefRequestHandler handler) { request_handler = handler; return this; }
    public CefClient addLoadHandler(CefLoadHandler handler) { load_handler = handler; return this; }
    public CefClient addLifeSpanHandler(CefLifeSpanHandler handler) { life_span_handler = handler; return this; }
    public CefClient addKeyboardHandler(CefKeyboardHandler handler) { keyboard_handler = handler; return this; }
    public CefClient addFocusHandler(CefFocusHandler handler) { focus_handler = handler; return this; }
    public CefClient addDialogHandler(CefDialogHandler handler) { dialog_handler = handler; return this; }
    public CefClient addDragHandler(CefDragHandler handler) { drag_handler = handler; return this; }
    public void removeDragHandler() { drag_handler = null; }

    public synchronized void addMessageRouter(CefMessageRouter router) {
        message_routers.add(router);
    }

    public synchronized void removeMessageRouter(CefMessageRouter router) {
        message_routers.remove(router);
    }

    /** Drops the handlers and routers; the browsers it made are closed by their own close. */
    public synchronized void dispose() {
        request_handler = null; load_handler = null; life_span_handler = null; keyboard_handler = null;
        focus_handler = null; dialog_handler = null; drag_handler = null;
        message_routers.clear();
    }

    public CefRequestHandler request_handler() { return request_handler; }
    public CefLoadHandler load_handler() { return load_handler; }
    public CefLifeSpanHandler life_span_handler() { return life_span_handler; }
    public CefKeyboardHandler keyboard_handler() { return keyboard_handler; }

    public synchronized List<CefMessageRouter> message_routers() {
        return new ArrayList<>(message_routers);
    }
}
