/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the answer to a file dialog.
 * No Chromium runs here; see org.cef.browser.CefBrowser_swing for the plain Swing renderer.
 */
package org.cef.callback;

import java.util.Vector;

public interface CefFileDialogCallback {
    void Continue(Vector<String> file_paths);
    void Cancel();
}
