/*
 * Serves browser resource requests for the scheme named by IMA_SCHEME_NAME. create hands each
 * request to create_resource_handler, which first offers it to JCEF_file_scheme_handler_factory,
 * then tries to open the URL path as a file on disk or through Managed_file_resolver, and only
 * when no stream was found runs the request through the application's embedded Web_engine. The
 * stream and a MIME type are wrapped in a JCEF_stream_handler, and any failure yields null.
 * parse_cef_post_data supplies the form fields that the engine path copies into its Web_request.
 */
package fad.swingXt;

import fad.app.impl.Application;
import fad.util.Assert;
import fad.web_engine.Mime_type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import managed_data.Managed_file_resolver;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefSchemeRegistrar;
import org.cef.handler.CefResourceHandler;
import org.cef.network.CefPostData;
import org.cef.network.CefPostDataElement;
import org.cef.network.CefRequest;

import wt_kit.Web_engine;
import wt_kit.Web_request;
import wt_kit.Web_response;

final class JCEF_schema_handler_factory implements JCEF_browser.Custom_scheme_handler_factory {
    public static final String IMA_SCHEME_NAME = "file";

    @Override
    public String getSchemeName() {
       return IMA_SCHEME_NAME;
    }

    @Override
    public String getDomainName() {
       return "";
    }

    @Override
    public void registerCustomScheme(CefSchemeRegistrar registrar) {
    }

    public CefResourceHandler create(CefBrowser browser,
                                              CefFrame frame,
                                              String scheme_name,
                                              CefRequest request) {
       return create_resource_handler(browser, frame, scheme_name, request);
    }


    /**
     * Each element's bytes are read as UTF-8, split on '&' and then on the first '=' only, and
     * both halves are URL-decoded; for example "a=1&b=x%3Dy&a=1&c" gives a→{1} and b→{x=y},
     * because the repeated a=1 collapses in the set and "c" has no '='. Empty elements are
     * skipped, and a null body gives an empty map, not null.
     */
    public static Map<String, Set<String>> parse_cef_post_data(CefPostData post_data) {
        Map<String, Set<String>> params = new HashMap<>();
        if (post_data == null) return params;
        Vector<CefPostDataElement> elements = new Vector<>();
        post_data.getElements(elements);
        if (elements.isEmpty()) return params;
        for (CefPostDataElement el : elements) {
            int bytes_count = el.getBytesCount();
            if (bytes_count <= 0) continue;
            byte[] bytes = new byte[bytes_count];
            int r = el.getBytes(bytes_count, bytes);
            if (r <= 0) continue;
            String data = new String(bytes, 0, r, StandardCharsets.UTF_8);
            // parse
            String[] kv_pairs = data.split("&");
            for (String kv_pair: kv_pairs) {
                String[] k_v = kv_pair.split("=", 2);
                if (k_v.length != 2) continue;
                String k = URLDecoder.decode(k_v[0], StandardCharsets.UTF_8);
                String v = URLDecoder.decode(k_v[1], StandardCharsets.UTF_8);
                Set<String> values = params.computeIfAbsent(k, key -> new HashSet<>());
                values.add(v);
            }
        }
        return params;
    }

    public static CefResourceHandler create_resource_handler(CefBrowser browser,
                                                             CefFrame frame,
                                                             String scheme,
                                                             CefRequest request) {


       // A non-null handler from the file-scheme factory wins, so everything below runs only for
       // requests it declines.
       CefResourceHandler fileHandler = JCEF_file_scheme_handler_factory.create_resource_handler(browser, frame, scheme, request);
       if (fileHandler != null) return fileHandler;

       try {
          URI uri = new URI(request.getURL());

          if (uri.getScheme().equals("http")) {
             if (IMA_SCHEME_NAME.equals(scheme)) {
                uri = new URI("file://" + uri.getRawPath());}}

          String mime_type;
          InputStream input_stream = null;
          if ("file".equalsIgnoreCase(uri.getScheme())) {

             String absolute_path = uri.getPath();
             File file = new File(absolute_path);
             if (file.exists()) input_stream = new FileInputStream(file);
             else {
                // A path that is missing on disk is retried through the resolver with every
                // leading slash stripped, so "/docs/x.png" becomes "docs/x.png". An IOException
                // from the resolver leaves the stream null, which sends the request on to the
                // engine.
                String relative_path = uri.getPath();
                relative_path = relative_path.replaceFirst("^/+", "");
                File relative_file = new File(relative_path);
                try {
                   Managed_file_resolver resolver = Managed_file_resolver.getResolver();
                   input_stream = resolver.getInputStream(relative_file);}
                catch (IOException ignore) { } } }

          // The type guessed from the URL becomes an empty string when the lookup gives null. A
          // content type set by the engine replaces it below.
          mime_type = Objects.toString(Mime_type.mime_type_from_path(uri.toASCIIString()), "");
          if (input_stream == null) {

              Web_engine web_engine = Application.app_advisor().embedded_web_engine();

              browser.executeJavaScript("window._ima_embedded = true", null, 0);


              Web_request web_request = web_engine.web_request_for(new URI(request.getURL()), request.getMethod());

              // POST form fields are merged in as query parameters. Each value of a repeated key
              // is added separately.
              if ("post".equalsIgnoreCase(request.getMethod())) {
                  Map<String, Set<String>> post_params = parse_cef_post_data(request.getPostData());
                  for (String key: post_params.keySet())
                      for (String value : post_params.get(key))
                          web_request.put_query_param(key, value);}


              // The response object is created through its public no-argument constructor. A
              // missing class ends in the catch below and a null handler.
              Web_response web_response = (Web_response)
                      Class.forName("net.evvemex.ima.Web_response")
                              .getConstructor()
                              .newInstance();



              web_engine.on_request(web_request, web_response);

              System.out.println("web engine responding " + web_response.status_code());
              mime_type = web_response.content_type_string().orElse(mime_type);

              // The engine must have written its body to a ByteArrayOutputStream. Those bytes are
              // copied into a new input stream, which the handler can read after on_request
              // returns.
              ByteArrayOutputStream baos = (ByteArrayOutputStream) web_response.output_stream();
              byte[] data = baos.toByteArray();
              baos.close();
              input_stream = new ByteArrayInputStream(data); }

          return new JCEF_stream_handler(input_stream, mime_type);}
       catch (Throwable t) {
          Assert.debug(t);
          return null;}
    }
}
