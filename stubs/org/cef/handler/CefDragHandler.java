/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of drags onto a browser.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefDragData;

public interface CefDragHandler {
    boolean onDragEnter(CefBrowser browser, CefDragData drag_data, int mask);
}
