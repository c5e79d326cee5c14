/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of focus changes.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;

public interface CefFocusHandler {
    enum FocusSource { FOCUS_SOURCE_NAVIGATION, FOCUS_SOURCE_SYSTEM }

    void onTakeFocus(CefBrowser browser, boolean next);
    boolean onSetFocus(CefBrowser browser, FocusSource source);
    void onGotFocus(CefBrowser browser);
}
