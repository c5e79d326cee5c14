/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of key events, doing nothing.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;

public abstract class CefKeyboardHandlerAdapter implements CefKeyboardHandler {
    @Override public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) { return false; }
}
