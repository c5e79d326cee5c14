/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): how a browser is drawn (only the default: in its own component).
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.browser;

public class CefRendering {
    public static final CefRendering DEFAULT = new CefRendering();

    private CefRendering() {}
}
