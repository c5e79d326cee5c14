/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the handler of key events.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;

public interface CefKeyboardHandler {

    final class CefKeyEvent {
        public enum EventType { KEYEVENT_RAWKEYDOWN, KEYEVENT_KEYDOWN, KEYEVENT_KEYUP, KEYEVENT_CHAR }

        public final EventType type;
        public final int modifiers;
        public final int windows_key_code;
        public final char character;

        public CefKeyEvent(EventType type, int modifiers, int windows_key_code, char character) {
            this.type = type;
            this.modifiers = modifiers;
            this.windows_key_code = windows_key_code;
            this.character = character;
        }
    }

    boolean onKeyEvent(CefBrowser browser, CefKeyEvent event);
}
