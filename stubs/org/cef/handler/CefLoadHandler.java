/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of page loads.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public interface CefLoadHandler {
    enum ErrorCode { ERR_NONE, ERR_FAILED, ERR_ABORTED, ERR_FILE_NOT_FOUND, ERR_CONNECTION_REFUSED, ERR_INVALID_URL, ERR_CERT_INVALID }

    void onLoadingStateChange(CefBrowser browser, boolean is_loading, boolean can_go_back, boolean can_go_forward);
    void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transition_type);
    void onLoadEnd(CefBrowser browser, CefFrame frame, int http_status_code);
    void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode error_code, String error_text, String failed_url);
}
