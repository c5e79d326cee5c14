/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a frame of a browser (the editing commands).
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.browser;

public interface CefFrame {
    String getURL();
    void copy();
    void cut();
    void paste();
    void selectAll();
}
