/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a request context (only passed as null).
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.browser;

public class CefRequestContext {
}
