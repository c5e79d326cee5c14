package fad.swingXt;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefSchemeRegistrar;
import org.cef.handler.CefResourceHandler;
import org.cef.network.CefRequest;

/**
 * Answers http://localhost requests of the browser in process: from local files, else from the
 * application's embedded web engine (JCEF_schema_handler_factory.create_resource_handler).
 */
final class JCEF_remote_schema_handler_factory implements JCEF_browser.Custom_scheme_handler_factory {

    public static final String SCHEME_NAME = "http";
    public static final String DOMAIN_NAME = "localhost";

    @Override
    public String getSchemeName() {
        return SCHEME_NAME;
    }

    @Override
    public String getDomainName() {
        return DOMAIN_NAME;
    }

    @Override
    public void registerCustomScheme(final CefSchemeRegistrar registrar) {
        // http is a standard scheme: nothing to declare
    }

    @Override
    public CefResourceHandler create(final CefBrowser browser, final CefFrame frame, final String scheme_name, final CefRequest request) {
        return JCEF_schema_handler_factory.create_resource_handler(browser, frame, scheme_name, request);
    }
}
