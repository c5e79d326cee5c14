/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of a browser's navigations and requests.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefAuthCallback;
import org.cef.callback.CefCallback;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;
import org.cef.security.CefSSLInfo;

public interface CefRequestHandler {
    enum TerminationStatus { TS_ABNORMAL_TERMINATION, TS_PROCESS_WAS_KILLED, TS_PROCESS_CRASHED, TS_PROCESS_OOM }

    /** True cancels the navigation. */
    boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean user_gesture, boolean is_redirect);
    boolean onOpenURLFromTab(CefBrowser browser, CefFrame frame, String target_url, boolean user_gesture);
    CefResourceRequestHandler getResourceRequestHandler(CefBrowser browser, CefFrame frame, CefRequest request,
            boolean is_navigation, boolean is_download, String request_initiator, BoolRef disable_default_handling);
    boolean getAuthCredentials(CefBrowser browser, String origin_url, boolean is_proxy, String host, int port,
            String realm, String scheme, CefAuthCallback callback);
    boolean onCertificateError(CefBrowser browser, CefLoadHandler.ErrorCode cert_error, String request_url, CefSSLInfo ssl_info, CefCallback callback);
    void onRenderProcessTerminated(CefBrowser browser, TerminationStatus status);
}
