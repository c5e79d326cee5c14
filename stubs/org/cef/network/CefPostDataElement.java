/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a part of a POST body.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.network;

public class CefPostDataElement {
    private final byte[] bytes;

    public CefPostDataElement(byte[] bytes) { this.bytes = bytes.clone(); }

    public int getBytesCount() { return bytes.length; }

    /** Copies up to size bytes into the array; returns how many. */
    public int getBytes(int size, byte[] out) {
        int n = Math.min(Math.min(size, out.length), bytes.length);
        System.arraycopy(bytes, 0, out, 0, n);
        return n;
    }
}
