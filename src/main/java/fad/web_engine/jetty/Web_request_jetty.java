/*
 * Adapts a servlet HttpServletRequest to the Web_request interface. It answers path, URI, method,
 * headers, query parameters and body from the wrapped request. Headers, query parameters and body
 * bytes are each read lazily on first use and cached in instance fields, so later changes to the
 * servlet request are not seen. Query parameters also pull in a map stored in the session under
 * "__old_params" and then remove it. Route parameters are never read from the servlet request; a
 * caller stores them through route_params(Collection).
 */
package fad.web_engine.jetty;

import fad.util.Assert;
import fad.util.io.Streams;
import fad.web_engine.Web_request_base;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import wt_kit.Web_request;
import wt_kit.Web_session;

public class Web_request_jetty extends Web_request_base
        implements Web_request {

    /**
     * Web_session_jetty, in this package, reads this field to get the HttpSession.
     */
    protected final HttpServletRequest servlet_request;

    Web_request_jetty(HttpServletRequest servlet_request) {
        this.servlet_request = servlet_request;
    }

    @Override
    public String path() {
        // getPathInfo() is null when the mapping leaves no extra path: a servlet mapped to
        // "/login" and asked for "/login" has no path info, so the servlet path "/login" is the
        // answer.
        if (servlet_request.getPathInfo() == null)
            return servlet_request.getServletPath();
        return servlet_request.getPathInfo();
    }

    @Override
    public CharSequence uri() {
        // The StringBuffer from getRequestURL() holds scheme, host, port and path but no query
        // string.
        return servlet_request.getRequestURL();
    }

    /**
     * Filled only by route_params(Collection), and the getter hands out this live list.
     */
    private final List<String> route_params = new ArrayList<>();

    @Override
    public List<String> route_params() {
        return route_params;
    }

    @Override
    public Web_request_jetty route_params(Collection<String> params) {
        // Clearing first makes the call a replacement, not an append. A null collection empties
        // the list and then throws in the loop.
        route_params.clear();
        for (String param: params)
            route_params.add(param);
        return this;
    }

    @Override
    public String route_param(int idx) {
        // An index past the end yields null. A negative index passes this test and makes get()
        // throw.
        if (route_params().size() > idx)
            return route_params().get(idx);
        return null;
    }

    @Override
    protected Web_session create_session() {
        return new Web_session_jetty(this);
    }

    /**
     * The cache is filled on the first query_params() call. The flag, not emptiness, marks it as
     * filled, so a request with no parameters is not read again.
     */
    private final Map<String, List<String>> query_params = new HashMap<>();
    private boolean query_params_initialized = false;

    @Override
    public void put_query_param(String key, String value) {
        // Appends to the key's list and creates the list when it is absent. A value added before
        // the first query_params() call is kept only for keys that neither the request nor the old
        // session params carry, because putAll replaces those lists.
        List<String> values = query_params.get(key);
        if (values == null) values = new ArrayList<>();
        values.add(value);
        query_params.put(key, values);
    }

    /**
     * Merges the parameters kept in the session under "__old_params" with the
     * request parameters on first access and then drops them from the session.
     */
    @Override
    public Map<String, List<String>> query_params() {
        if (query_params_initialized) return query_params;
        Map<String, List<String>> temp_query_params = new HashMap<>();
        Map<String, List<String>> old = (Map<String, List<String>>) session().attribute("__old_params");
        if (old != null) {
            for (String key : old.keySet()) {
                List<String> old_values = old.get(key);
                // A key whose old value list is null still gets an empty list, so it shows in
                // query_param_keys().
                List<String> new_values = temp_query_params.computeIfAbsent(key, key2 -> new ArrayList<>());
                if (old_values == null) continue;
                new_values.addAll(old_values);
            }
        }
        // Request values are appended after the old ones, so the request's value is last for a key
        // found in both. For example, old q=[a] and request q=b give [a, b], and query_param("q")
        // returns b.
        Enumeration<String> parameter_names = servlet_request.getParameterNames();
        while (parameter_names.hasMoreElements()) {
            String key = parameter_names.nextElement();
            String[] values = servlet_request.getParameterValues(key);
            List<String> new_values = temp_query_params.computeIfAbsent(key, key2 -> new ArrayList<>());
            if (values == null) continue;
            new_values.addAll(Arrays.asList(values));
        }
        query_params.putAll(temp_query_params);
        // Removing the attribute after the merge keeps the old params from being merged again on a
        // later request.
        session().remove_attribute("__old_params");
        query_params_initialized = true;
        return Collections.unmodifiableMap(query_params);
    }

    @Override
    public List<String> query_params(String key) {
        List<String> list = query_params().get(key);
        if (list == null) return Collections.emptyList();
        return list;
    }

    @Override
    public Set<String> query_param_keys() {
        return query_params().keySet();
    }

    @Override
    public Optional<String> query_param(String key) {
        List<String> values = query_params(key);
        // Returns the last value of a repeated key, so ?a=1&a=2 gives 2. A key present with an
        // empty list counts as absent.
        if (values.size() == 0) return Optional.empty();
        return Optional.of(values.get(values.size() - 1));
    }

    @Override
    public Method method() {
        // Only GET, POST and OPTIONS map; any other method, such as PUT or HEAD, throws
        // IllegalStateException.
        switch (servlet_request.getMethod().toUpperCase()) {
            case "GET": return Method.GET;
            case "POST": return Method.POST;
            case "OPTIONS": return Method.OPTIONS;
        }
        throw new IllegalStateException("unknown http method: " + servlet_request.getMethod().toUpperCase());
    }

    private final Map<String, String> headers = new HashMap<>();
    private boolean headers_initialized = false;

    private Map<String, String> headers() {
        // The finally block marks the cache filled even when enumeration throws. A failed read is
        // then not retried, and the partial map stays.
        if (headers_initialized) return headers;
        try {
            Enumeration<String> keys = servlet_request.getHeaderNames();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // getHeader returns only the first value of a repeated header, so the cache holds
                // one value per name.
                String value = servlet_request.getHeader(key);
                headers.put(key, value);
            }
            return headers;
        } finally {
            headers_initialized = true;
        }
    }

    @Override
    public Set<String> header_keys() {
        return headers().keySet();
    }

    /**
     * Looks the key up as given and, if not found, in lower case.
     * @param key header key
     * @return header value if existing
     */
    @Override
    public Optional<String> header_value(String key) {
        // Names are stored as the container reports them. A stored "referer" is found for
        // "Referer" on the lower-case retry, but a stored "X-requested-with" is not found for
        // "X-Requested-With".
        String value = headers().get(key);
        if (value == null)
            value = headers().get(key.toLowerCase());
        if (value == null) return Optional.empty();
        return Optional.of(value);
    }

    private byte[] body_as_bytes;

    public byte[] body_as_bytes() {
        // A read that throws leaves the field null, so the next call tries again and this call
        // returns null.
        if (body_as_bytes == null)
            try {
                body_as_bytes = Streams.copyToByteArray(servlet_request.getInputStream());
            } catch (IOException e) {
                Assert.debug("exception when reading body");
            }
        return body_as_bytes;
    }

    @Override
    public Optional<String> referrer() {
        // An empty Referer header is reported as absent, the same as a missing one.
        String referrer = header_value("Referer").orElse("");
        if (referrer.isEmpty()) referrer = null;
        return Optional.ofNullable(referrer);
    }

    @Override
    public boolean is_xhr() {
        return "xmlhttprequest".equalsIgnoreCase(header_value("X-Requested-With").orElse(""));
    }

    @Override
    public String body() {
        byte[] bytes = body_as_bytes();
        // A failed body read decodes as the empty string.
        return to_string_helper(bytes == null ? new byte[0] : bytes,servlet_request.getCharacterEncoding());
    }

    private String to_string_helper(byte[] buf, String charset) {
        String ret;
        // Without a supported request charset (an unknown or illegal name throws
        // UnsupportedEncodingException), the platform default charset decodes the bytes.
        if (charset != null) {
            try {
                ret = new String(buf,charset);
            } catch (UnsupportedEncodingException e) {
                ret = new String(buf);
            }
        }
        else
            ret = new String(buf).intern();
        return ret;
    }

}
