/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a String out-parameter.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.misc;

public class StringRef {
    private String value;
    public StringRef() {}
    public StringRef(String value) { this.value = value; }
    public void set(String value) { this.value = value; }
    public String get() { return value; }
}
