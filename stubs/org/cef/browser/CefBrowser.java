/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): a browser.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.browser;

import java.awt.Component;

public interface CefBrowser {
    Component getUIComponent();
    void createImmediately();
    void loadURL(String url);
    String getURL();
    void executeJavaScript(String code, String url, int line);
    void stopLoad();
    void setCloseAllowed();
    void close(boolean force);
    boolean isClosing();
    boolean isClosed();
    CefFrame getFocusedFrame();
    CefFrame getMainFrame();
}
