/*
 * Wraps a browser for the Swing_chrome_view that holds it. The Swing component is taken from the
 * browser's native object once, at creation, and is then offered as the container to add, as a way
 * to reach its parent, and for removal from that parent.
 */
package fad.swingXt;

import java.awt.Component;
import java.awt.Container;

import org.cef.browser.CefBrowser;

/**
 * The Swing component of a browser, as a Swing_chrome_view holds it.
 */
public class Browser_view {

    private final Browser browser;
    private final Swing_chrome_view chrome_view;
    private final Component component;

    private Browser_view(final Browser browser, final Swing_chrome_view chrome_view) {
        this.browser = browser;
        this.chrome_view = chrome_view;
        final Object real = browser.real_object();
        // A JCEF browser hands out its Swing component through getUIComponent; any other native
        // object must itself be a Component, or this cast throws ClassCastException.
        this.component = real instanceof CefBrowser ? ((CefBrowser) real).getUIComponent() : (Component) real;
    }

    public static Browser_view create(final Browser browser, final Swing_chrome_view chrome_view) {
        return new Browser_view(browser, chrome_view);
    }

    public Browser browser() {
        return browser;
    }

    /** The component to add to the view. */
    public Container real_object() {
        return (Container) component;
    }

    public Container parent() {
        return component.getParent();
    }

    /**
     * This only takes the component out of its parent and leaves the browser itself alone; without
     * a parent nothing happens.
     */
    public void dispose() {
        final Container parent = component.getParent();
        if (parent != null) {
            parent.remove(component);
        }
    }

    public Swing_chrome_view chrome_view() {
        return chrome_view;
    }
}
