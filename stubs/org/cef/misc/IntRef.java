/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): an int out-parameter.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.misc;

public class IntRef {
    private int value;
    public IntRef() {}
    public IntRef(int value) { this.value = value; }
    public void set(int value) { this.value = value; }
    public int get() { return value; }
}
