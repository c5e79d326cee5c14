/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the body of a POST request.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CefPostData {
    private final List<CefPostDataElement> elements = new ArrayList<>();

    public boolean addElement(CefPostDataElement element) { return elements.add(element); }
    public int getElementCount() { return elements.size(); }
    public void getElements(Vector<CefPostDataElement> out) { out.addAll(elements); }
}
