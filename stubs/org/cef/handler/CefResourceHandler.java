/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a handler that answers a request in Java.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.callback.CefCallback;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public interface CefResourceHandler {
    /** True takes the request; the callback's Continue() says the head is ready. */
    boolean processRequest(CefRequest request, CefCallback callback);
    void getResponseHeaders(CefResponse response, IntRef response_length, StringRef redirect_url);
    /** Fills up to bytes_to_read bytes; false at the end of the body. */
    boolean readResponse(byte[] data_out, int bytes_to_read, IntRef bytes_read, CefCallback callback);
    void cancel();
}
