/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a resource handler answering nothing.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.callback.CefCallback;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public abstract class CefResourceHandlerAdapter implements CefResourceHandler {
    @Override public boolean processRequest(CefRequest request, CefCallback callback) { return false; }
    @Override public void getResponseHeaders(CefResponse response, IntRef response_length, StringRef redirect_url) {}
    @Override public boolean readResponse(byte[] data_out, int bytes_to_read, IntRef bytes_read, CefCallback callback) { return false; }
    @Override public void cancel() {}
}
