/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a boolean out-parameter.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.misc;

public class BoolRef {
    private boolean value;
    public BoolRef() {}
    public BoolRef(boolean value) { this.value = value; }
    public void set(boolean value) { this.value = value; }
    public boolean get() { return value; }
}
