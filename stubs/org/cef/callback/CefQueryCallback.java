/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the answer to a cefQuery of a page.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.callback;

public interface CefQueryCallback {
    void success(String response);
    void failure(int error_code, String error_message);
}
