/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the hooks of the application's start.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.callback.CefSchemeRegistrar;

public interface CefAppHandler {
    void onRegisterCustomSchemes(CefSchemeRegistrar registrar);
    void onContextInitialized();
    boolean onBeforeTerminate();
}
