/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the settings handed to CefApp.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef;

public class CefSettings {
    public String cache_path;
    public String locale;
    public boolean windowless_rendering_enabled;
}
