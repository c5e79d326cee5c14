/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the start configuration of the runtime: settings and command-line switches.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package com.jetbrains.cef;

import java.util.ArrayList;
import java.util.List;

import org.cef.CefSettings;

public class JCefAppConfig {
    private static JCefAppConfig instance;

    private final CefSettings settings = new CefSettings();
    private final List<String> app_args = new ArrayList<>();

    public static synchronized JCefAppConfig getInstance() {
        if (instance == null) instance = new JCefAppConfig();
        return instance;
    }

    public CefSettings getCefSettings() {
        return settings;
    }

    /** The switches of the runtime; callers add to it. */
    public List<String> getAppArgsAsList() {
        return app_args;
    }
}
