/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the hooks of the application's start, doing nothing.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.callback.CefSchemeRegistrar;

public abstract class CefAppHandlerAdapter implements CefAppHandler {
    private final String[] args;

    public CefAppHandlerAdapter(String[] args) { this.args = args; }

    public String[] args() { return args; }

    @Override public void onRegisterCustomSchemes(CefSchemeRegistrar registrar) {}
    @Override public void onContextInitialized() {}
    @Override public boolean onBeforeTerminate() { return false; }
}
