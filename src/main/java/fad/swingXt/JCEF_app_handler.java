package fad.swingXt;

import org.cef.CefApp;
import org.cef.callback.CefSchemeRegistrar;
import org.cef.handler.CefAppHandlerAdapter;

/**
 * Registers the custom scheme handler factories of JCEF_browser with the runtime: their schemes
 * when the runtime asks for them, the factories once its context is up.
 */
final class JCEF_app_handler extends CefAppHandlerAdapter {

    JCEF_app_handler(final String[] args) {
        super(args);
    }

    @Override
    public void onRegisterCustomSchemes(final CefSchemeRegistrar registrar) {
        synchronized (JCEF_browser.custom_scheme_handler_factory_list) {
            for (final JCEF_browser.Custom_scheme_handler_factory factory : JCEF_browser.custom_scheme_handler_factory_list) {
                factory.registerCustomScheme(registrar);
            }
        }
    }

    @Override
    public void onContextInitialized() {
        final CefApp app = CefApp.getInstance();
        synchronized (JCEF_browser.custom_scheme_handler_factory_list) {
            for (final JCEF_browser.Custom_scheme_handler_factory factory : JCEF_browser.custom_scheme_handler_factory_list) {
                app.registerSchemeHandlerFactory(factory.getSchemeName(), factory.getDomainName(), factory);
            }
        }
    }
}
