/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): where custom schemes are declared.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.callback;

public interface CefSchemeRegistrar {
    boolean addCustomScheme(String scheme_name, boolean is_standard, boolean is_local, boolean is_display_isolated,
            boolean is_secure, boolean is_cors_enabled, boolean is_csp_bypassing, boolean is_fetch_enabled);
}
