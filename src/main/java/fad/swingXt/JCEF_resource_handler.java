/*
 * Incoming requests pass through getResourceRequestHandler, which checks the URL with is_handled
 * and, on a match, returns an adapter whose getResourceHandler asks the custom scheme handler
 * factories in turn. That walk shares JCEF_browser.custom_scheme_handler_factory_list with
 * JCEF_app_handler, and both lock the list while they iterate it.
 */
package fad.swingXt;

import java.net.URI;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

/**
 * Request handler that has the requests of one scheme and host (such as http://localhost)
 * answered by the custom scheme handler factories of JCEF_browser, so local resources load over
 * that address. Navigations are allowed.
 */
class JCEF_resource_handler extends CefRequestHandlerAdapter {

    private final String scheme;
    private final String domain;

    JCEF_resource_handler(final String scheme, final String domain) {
        this.scheme = scheme;
        this.domain = domain;
    }

    @Override
    public boolean onBeforeBrowse(final CefBrowser browser, final CefFrame frame, final CefRequest request, final boolean user_gesture, final boolean is_redirect) {
        // Returning false lets the navigation go ahead; true would cancel it.
        return false;
    }

    @Override
    public CefResourceRequestHandler getResourceRequestHandler(final CefBrowser browser, final CefFrame frame, final CefRequest request,
            final boolean is_navigation, final boolean is_download, final String request_initiator, final BoolRef disable_default_handling) {
        // A null handler leaves requests to other schemes or hosts to the browser's own network
        // loading.
        if (!is_handled(request)) {
            return null;
        }
        return new CefResourceRequestHandlerAdapter() {
            @Override
            public CefResourceHandler getResourceHandler(final CefBrowser browser, final CefFrame frame, final CefRequest request) {
                // Holding the list's lock keeps this walk from overlapping JCEF_app_handler's
                // walks over the same list.
                synchronized (JCEF_browser.custom_scheme_handler_factory_list) {
                    for (final JCEF_browser.Custom_scheme_handler_factory factory : JCEF_browser.custom_scheme_handler_factory_list) {
                        if (!scheme.equalsIgnoreCase(factory.getSchemeName())) continue;
                        // A factory with an empty domain name accepts any host, as long as its
                        // scheme matches.
                        if (!factory.getDomainName().isEmpty() && !domain.equalsIgnoreCase(factory.getDomainName())) continue;
                        final CefResourceHandler handler = factory.create(browser, frame, scheme, request);
                        // The first factory whose handler is non-null wins, so list order decides;
                        // when all of them return null, the request loads normally.
                        if (handler != null) return handler;
                    }
                }
                return null;
            }
        };
    }

    private boolean is_handled(final CefRequest request) {
        try {
            final URI uri = new URI(request.getURL());
            return scheme.equalsIgnoreCase(uri.getScheme()) && domain.equalsIgnoreCase(uri.getHost());
        } catch (final Exception e) {
            return false;
        }
    }
}
