/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of a browser's creation and closing.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public interface CefLifeSpanHandler {
    boolean onBeforePopup(CefBrowser browser, CefFrame frame, String target_url, String target_frame_name);
    void onAfterCreated(CefBrowser browser);
    void onAfterParentChanged(CefBrowser browser);
    boolean doClose(CefBrowser browser);
    void onBeforeClose(CefBrowser browser);
}
