/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the head of a response that a resource handler fills.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class CefResponse {
    private int status = 200;
    private String mime_type;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void setStatus(int status) { this.status = status; }
    public int getStatus() { return status; }
    public void setMimeType(String mime_type) { this.mime_type = mime_type; }
    public String getMimeType() { return mime_type; }

    public void setHeaderByName(String name, String value, boolean overwrite) {
        if (overwrite || !headers.containsKey(name)) headers.put(name, value);
    }

    public String getHeaderByName(String name) { return headers.get(name); }
}
