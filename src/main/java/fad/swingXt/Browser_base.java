package fad.swingXt;

import java.io.File;

/**
 * Base of the browsers: the cache directory that initialize_chrome sets for all of them.
 */
public abstract class Browser_base implements Browser {

    /** Where the browser runtime keeps its cache; null until Swing_chrome_view.initialize_chrome. */
    static volatile File chromium_cache_directory;

    protected Browser_base() {
        super();
    }
}
