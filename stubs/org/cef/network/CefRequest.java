/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a request of a browser.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.network;

public class CefRequest {

    public enum TransitionType {
        TT_LINK, TT_EXPLICIT, TT_AUTO_SUBFRAME, TT_MANUAL_SUBFRAME, TT_FORM_SUBMIT, TT_RELOAD
    }

    private final String url;
    private final String method;
    private final CefPostData post_data;
    private final TransitionType transition_type;

    public CefRequest(String url, String method, CefPostData post_data, TransitionType transition_type) {
        this.url = url;
        this.method = method == null ? "GET" : method;
        this.post_data = post_data;
        this.transition_type = transition_type;
    }

    public String getURL() { return url; }
    public String getMethod() { return method; }
    public CefPostData getPostData() { return post_data; }
    public TransitionType getTransitionType() { return transition_type; }

    @Override
    public String toString() { return method + " " + url; }
}
