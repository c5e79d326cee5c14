/*
 * Stand-in for the embedded Chromium API (JCEF, in the shape of JetBrains' fork that
 * fad.swingXt.JCEF_browser calls): the browser itself.
 * No Chromium runs here. This browser shows a page's HTML in a Swing text pane (JEditorPane with
 * HTMLEditorKit) and runs no scripts. It loads a URL as a browser would ask for it: the client's
 * request handler may cancel a navigation (onBeforeBrowse) or answer a request
 * (getResourceRequestHandler), else the scheme handler factory registered with CefApp answers it,
 * else http(s), file and jar URLs are read directly. Link clicks and form submits are navigations
 * of their own (a form submits to its action, also one java.net.URL does not know, such as
 * action:). The load handler hears each load. Of scripts, only the evaluation that JCEF_browser
 * sends through cefQuery is answered, with "undefined" (no script engine).
 */
package org.cef.browser;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.cef.CefClient;
import org.cef.callback.CefCallback;
import org.cef.callback.CefNativeAdapter;
import org.cef.callback.CefQueryCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefPostData;
import org.cef.network.CefPostDataElement;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public class CefBrowser_swing implements CefBrowser, CefNativeAdapter {

    private static final AtomicLong native_refs = new AtomicLong(1);
    private static final Pattern EVAL_QUERY = Pattern.compile("cefQuery\\(\\{request:\\s*'([^']*)'\\s*\\+\\s*JSON\\.stringify\\(eval\\(");

    private final CefClient client;
    private final JEditorPane pane = new JEditorPane();
    private final HTMLEditorKit html_kit = new HTMLEditorKit();
    private final JScrollPane component = new JScrollPane(pane);
    private final Frame frame = new Frame();
    private final AtomicLong query_ids = new AtomicLong();

    private volatile String url;
    private volatile long native_ref;
    private volatile boolean closing;
    private volatile boolean closed;
    private volatile boolean close_allowed;
    private volatile boolean stopped;

    /** What a load gave: status, type and body. */
    public static final class Page {
        public final int status;
        public final String mime_type;
        public final byte[] body;

        Page(int status, String mime_type, byte[] body) {
            this.status = status;
            this.mime_type = mime_type;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public CefBrowser_swing(CefClient client, String url) {
        this.client = client;
        this.url = url;
        pane.setEditable(false);
        // form submits come to the hyperlink listener, as navigations of their own
        html_kit.setAutoFormSubmission(false);
        pane.setEditorKit(html_kit);
        pane.addHyperlinkListener(event -> {
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            if (event instanceof FormSubmitEvent) {
                FormSubmitEvent submit = (FormSubmitEvent) event;
                // a form whose action java.net.URL doesn't know (action:, ...) submits to it all the same
                Object action = submit.getSourceElement() == null ? null : submit.getSourceElement().getAttributes().getAttribute(HTML.Attribute.ACTION);
                String target = submit.getURL() != null ? submit.getURL().toString() : action != null ? resolve(action.toString()) : this.url;
                if (submit.getMethod() == FormSubmitEvent.MethodType.POST) {
                    CefPostData post_data = new CefPostData();
                    post_data.addElement(new CefPostDataElement(submit.getData().getBytes(StandardCharsets.UTF_8)));
                    navigate_async(new CefRequest(target, "POST", post_data, CefRequest.TransitionType.TT_FORM_SUBMIT), true);
                } else {
                    String query = submit.getData();
                    String base = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
                    navigate_async(new CefRequest(base + "?" + query, "GET", null, CefRequest.TransitionType.TT_FORM_SUBMIT), true);
                }
                return;
            }
            String target = event.getURL() != null ? event.getURL().toString() : resolve(event.getDescription());
            navigate_async(new CefRequest(target, "GET", null, CefRequest.TransitionType.TT_LINK), true);
        });
    }

    private String resolve(String href) {
        if (href == null) return null;
        try {
            URI target = new URI(href);
            if (target.isAbsolute() || url == null) return href;
            return new URI(url).resolve(target).toString();
        } catch (Exception e) {
            return href;
        }
    }

    // -------------------------------------------------------------------------
    // CefBrowser

    @Override
    public Component getUIComponent() {
        return component;
    }

    @Override
    public void createImmediately() {
        if (native_ref != 0) return;
        native_ref = native_refs.getAndIncrement();
        CefLifeSpanHandler life_span = client.life_span_handler();
        if (life_span != null) life_span.onAfterCreated(this);
    }

    @Override
    public long getNativeRef(String identifier) {
        return closed ? 0 : native_ref;
    }

    @Override
    public void loadURL(String url) {
        stopped = false;
        navigate(new CefRequest(url, "GET", null, CefRequest.TransitionType.TT_EXPLICIT), false);
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void executeJavaScript(String code, String url, int line) {
        if (code == null) return;
        Matcher matcher = EVAL_QUERY.matcher(code);
        if (!matcher.find()) return;
        // the value of the evaluated script: a page without a script engine has none
        String request = matcher.group(1) + "undefined";
        long query_id = query_ids.incrementAndGet();
        CefQueryCallback callback = new CefQueryCallback() {
            @Override public void success(String response) {}
            @Override public void failure(int error_code, String error_message) {}
        };
        for (CefMessageRouter router : client.message_routers()) {
            for (CefMessageRouterHandler handler : router.handlers()) {
                if (handler.onQuery(this, frame, query_id, request, false, callback)) return;
            }
        }
    }

    @Override
    public void stopLoad() {
        stopped = true;
    }

    @Override
    public void setCloseAllowed() {
        close_allowed = true;
    }

    @Override
    public void close(boolean force) {
        if (closed) return;
        closing = true;
        CefLifeSpanHandler life_span = client.life_span_handler();
        if (life_span != null && !force && !close_allowed && life_span.doClose(this)) {
            closing = false;
            return;
        }
        if (life_span != null) life_span.onBeforeClose(this);
        closed = true;
        closing = false;
    }

    @Override
    public boolean isClosing() {
        return closing;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public CefFrame getFocusedFrame() {
        return frame;
    }

    @Override
    public CefFrame getMainFrame() {
        return frame;
    }

    /** The text pane that shows the page. */
    public JEditorPane pane() {
        return pane;
    }

    // -------------------------------------------------------------------------
    // loading

    private void navigate_async(CefRequest request, boolean user_gesture) {
        Thread thread = new Thread(() -> navigate(request, user_gesture), "cef-swing-navigation");
        thread.setDaemon(true);
        thread.start();
    }

    /** Loads the request into the pane, as a navigation (which the request handler may cancel). */
    public void navigate(CefRequest request, boolean user_gesture) {
        if (closed || request.getURL() == null) return;
        CefRequestHandler request_handler = client.request_handler();
        if (request_handler != null && request_handler.onBeforeBrowse(this, frame, request, user_gesture, false)) return;

        CefLoadHandler load_handler = client.load_handler();
        if (load_handler != null) {
            load_handler.onLoadingStateChange(this, true, false, false);
            load_handler.onLoadStart(this, frame, request.getTransitionType());
        }
        Page page;
        try {
            page = fetch(request);
        } catch (IOException | RuntimeException e) {
            page = null;
            if (load_handler != null) {
                load_handler.onLoadError(this, frame, CefLoadHandler.ErrorCode.ERR_FAILED, String.valueOf(e.getMessage()), request.getURL());
            }
            show(request.getURL(), "text/plain", ("Die Seite kann nicht geladen werden: " + request.getURL() + "\n" + e).getBytes(StandardCharsets.UTF_8));
        }
        if (page != null && !stopped) {
            this.url = request.getURL();
            show(request.getURL(), page.mime_type, page.body);
            if (load_handler != null) load_handler.onLoadEnd(this, frame, page.status);
        }
        if (load_handler != null) load_handler.onLoadingStateChange(this, false, false, false);
    }

    /**
     * The answer to a request: from the client's request handler, else from the scheme handler
     * factory of its scheme, else read directly.
     */
    public Page fetch(CefRequest request) throws IOException {
        String url = request.getURL();
        if ("about:blank".equals(url)) return new Page(200, "text/html", new byte[0]);

        CefResourceHandler handler = null;
        CefRequestHandler request_handler = client.request_handler();
        if (request_handler != null) {
            CefResourceRequestHandler resource_request_handler = request_handler.getResourceRequestHandler(this, frame, request, true, false, "", new BoolRef());
            if (resource_request_handler != null) handler = resource_request_handler.getResourceHandler(this, frame, request);
        }
        URI uri = URI.create(url.replace(" ", "%20"));
        if (handler == null) {
            CefSchemeHandlerFactory factory = client.app().scheme_handler_factory(uri.getScheme(), uri.getHost());
            if (factory != null) handler = factory.create(this, frame, uri.getScheme(), request);
        }
        if (handler != null) return read(handler, request);
        return read_directly(uri, request);
    }

    private Page read(CefResourceHandler handler, CefRequest request) throws IOException {
        CefCallback callback = new CefCallback() {
            @Override public void Continue() {}
            @Override public void cancel() {}
        };
        if (!handler.processRequest(request, callback)) throw new IOException("request not taken: " + request.getURL());
        CefResponse response = new CefResponse();
        IntRef length = new IntRef(-1);
        StringRef redirect = new StringRef();
        handler.getResponseHeaders(response, length, redirect);
        if (redirect.get() != null && !redirect.get().isEmpty()) {
            handler.cancel();
            return fetch(new CefRequest(resolve(redirect.get()), "GET", null, CefRequest.TransitionType.TT_LINK));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        IntRef read = new IntRef();
        int idle = 0;
        while (handler.readResponse(buffer, buffer.length, read, callback)) {
            if (read.get() > 0) {
                body.write(buffer, 0, read.get());
                idle = 0;
            } else if (++idle > 1000) {
                break;
            }
        }
        return new Page(response.getStatus(), response.getMimeType(), body.toByteArray());
    }

    private static Page read_directly(URI uri, CefRequest request) throws IOException {
        URLConnection connection = uri.toURL().openConnection();
        if (connection instanceof HttpURLConnection && "POST".equalsIgnoreCase(request.getMethod())) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            java.util.Vector<CefPostDataElement> elements = new java.util.Vector<>();
            if (request.getPostData() != null) request.getPostData().getElements(elements);
            try (OutputStream out = http.getOutputStream()) {
                for (CefPostDataElement element : elements) {
                    byte[] bytes = new byte[element.getBytesCount()];
                    out.write(bytes, 0, element.getBytes(bytes.length, bytes));
                }
            }
        }
        int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
        try (InputStream in = status >= 400 ? ((HttpURLConnection) connection).getErrorStream() : connection.getInputStream()) {
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            String type = connection.getContentType();
            if (type == null || type.startsWith("content/unknown")) type = URLConnection.guessContentTypeFromName(uri.getPath());
            return new Page(status, type, body);
        }
    }

    private void show(String url, String mime_type, byte[] body) {
        String type = mime_type == null ? "" : mime_type.toLowerCase(Locale.ROOT);
        Runnable show = () -> {
            try {
                if (type.isEmpty() || type.startsWith("text/html") || type.contains("xhtml")) {
                    if (pane.getEditorKit() != html_kit) pane.setEditorKit(html_kit);
                    HTMLDocument document = (HTMLDocument) html_kit.createDefaultDocument();
                    document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
                    try {
                        document.setBase(new URL(url));
                    } catch (Exception e) {
                        // a URL that java.net.URL doesn't know keeps no base
                    }
                    pane.setDocument(document);
                    pane.setText(new String(body, charset(type)));
                } else if (type.startsWith("text/") || type.contains("xml") || type.contains("json") || type.contains("javascript")) {
                    pane.setContentType("text/plain");
                    pane.setText(new String(body, charset(type)));
                } else {
                    pane.setContentType("text/plain");
                    pane.setText(url + " (" + mime_type + ", " + body.length + " Bytes)");
                }
                pane.setCaretPosition(0);
            } catch (RuntimeException e) {
                pane.setContentType("text/plain");
                pane.setText(new String(body, StandardCharsets.UTF_8));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception e) {
                SwingUtilities.invokeLater(show);
            }
        }
    }

    private static Charset charset(String type) {
        int at = type.indexOf("charset=");
        if (at >= 0) {
            try {
                return Charset.forName(type.substring(at + 8).split("[;\\s]")[0].replace("\"", ""));
            } catch (RuntimeException e) {
                // unknown: UTF-8
            }
        }
        return StandardCharsets.UTF_8;
    }

    private final class Frame implements CefFrame {
        @Override public String getURL() { return url; }
        @Override public void copy() { pane.copy(); }
        @Override public void cut() { pane.copy(); }
        @Override public void paste() { /* the page is not editable */ }
        @Override public void selectAll() { pane.selectAll(); }
    }
}
