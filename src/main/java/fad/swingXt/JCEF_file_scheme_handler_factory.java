package fad.swingXt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefResourceHandler;
import org.cef.network.CefRequest;

/**
 * HTML that a browser loads as text (load_html_and_wait): it is kept under a file URL of its own,
 * which the browser then loads like any page, and answered from here.
 */
final class JCEF_file_scheme_handler_factory {

    static final String FILE_SCHEME_NAME = "file";
    static final String LOAD_HTML_URL_PREFIX = "file:///jcef_browser/";

    private static final Map<CefBrowser, Map<String, String>> load_html_requests = new ConcurrentHashMap<>();

    private JCEF_file_scheme_handler_factory() {
    }

    /**
     * Keeps the HTML and returns the URL to load it by; the original URL rides along after '#'.
     */
    static String registerLoadHTMLRequest(final CefBrowser browser, final String html, final String original_url) {
        final String url = LOAD_HTML_URL_PREFIX + UUID.randomUUID() + ".html";
        final Map<String, String> requests = load_html_requests.computeIfAbsent(browser, b -> new ConcurrentHashMap<>());
        // one page per browser at a time: the last HTML replaces the ones before
        requests.clear();
        requests.put(url, html);
        return url + "#url=" + original_url;
    }

    /** The handler of a load-HTML URL of the browser; null for any other request. */
    static CefResourceHandler create_resource_handler(final CefBrowser browser, final CefFrame frame, final String scheme, final CefRequest request) {
        if (!FILE_SCHEME_NAME.equalsIgnoreCase(scheme) || request == null || request.getURL() == null) {
            return null;
        }
        String url = request.getURL();
        final int hash = url.indexOf('#');
        if (hash >= 0) {
            url = url.substring(0, hash);
        }
        if (!url.startsWith(LOAD_HTML_URL_PREFIX)) {
            return null;
        }
        final Map<String, String> requests = load_html_requests.get(browser);
        final String html = requests == null ? null : requests.get(url);
        return html == null ? null : new JCEF_stream_handler(html);
    }
}
