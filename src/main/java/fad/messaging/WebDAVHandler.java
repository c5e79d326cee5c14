/*
 * Wraps the Apache HttpClient 4 API as a WebDAV client bound to one base URL. Each public
 * operation normalizes a relative path, appends it to that URL, builds a request, runs it through
 * one shared client and context, and records the HTTP status in a field that callers read
 * afterwards through getStatusCode and the res* range checks. IOExceptions are caught, passed to
 * Assert.debug, and leave the status at -1. Each request is tracked in a synchronized list from
 * creation until a finally block aborts it, so close can cancel requests still in progress.
 * PROPFIND and PROPPATCH bodies are built as XML text, and their multistatus replies are parsed
 * with regular expressions into nested maps keyed by relative path, namespace URI and property
 * name.
 */
package fad.messaging;

import fad.lang.Entities;
import fad.messaging.http.HttpCopy;
import fad.messaging.http.HttpMkCol;
import fad.messaging.http.HttpMove;
import fad.messaging.http.HttpPropfind;
import fad.messaging.http.HttpProppatch;
import fad.util.Assert;
import fad.util.BeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class WebDAVHandler {

    private URL                       url;

    /**
     * Status of the latest operation only; -1 means no operation has run yet or the last one
     * failed before a status line was read. One field is shared by all operations, so concurrent
     * calls overwrite each other's result.
     */
    private int                       statusCode               = -1;

    /**
     * Created lazily by getClient and reused for every request, so proxy parameters set on it
     * apply to all later calls.
     */
    private HttpClient                client;
    /**
     * Lazily created and attached to the context by addCredentials; AuthScope entries for the same
     * host, port, realm and scheme replace each other.
     */
    private CredentialsProvider       credentials;
    /**
     * Passed to every execute call so the credentials provider stored in it is seen by each
     * request.
     */
    private HttpContext               context;

    /**
     * Holds requests from getRequest until abortRequest removes them; it is synchronized because
     * close may walk it while an operation adds or removes entries.
     */
    private List<HttpUriRequest>      requests                 = Collections.synchronizedList(new ArrayList<HttpUriRequest>());



    public WebDAVHandler() {
    }

    /**
     * Delegates to the no-argument constructor and then stores the base URL; with the no-argument
     * form the URL stays null until setDestinationURL is called, and every operation would build
     * its address from "null".
     */
    public WebDAVHandler(URL url) {

        this();
        setDestinationURL(url);
    }

    public URL getDestinationURL() {
        return url;
    }

    public void setDestinationURL(URL url) {
        this.url = url;
    }

    private CredentialsProvider getCredentials() {
        if (this.credentials == null) {
            this.credentials = new BasicCredentialsProvider();
        }
        return this.credentials;
    }

    /**
     * The client is built on first use, so setProxy and the first operation share the same
     * instance and its parameters.
     */
    private HttpClient getClient() {

        if (this.client == null) {
            this.client = new DefaultHttpClient();
        }

        return this.client;
    }

    private HttpContext getContext() {

        if (this.context == null) {
            this.context = new BasicHttpContext();
        }

        return this.context;
    }

    /**
     * Creates a request of the given type for the given uri and tracks it until it is aborted.
     */
    @SuppressWarnings("unchecked")
    private <T extends HttpUriRequest> T getRequest(String uri, Class<T> type) {

        T result = BeanUtil.instantiate(type, uri);
        // Registering the request here, before it is executed, lets close abort it even while
        // execute is still blocked on the network.
        this.requests.add(result);

        return result;
    }

    private void abortRequest(HttpUriRequest request) {

        // A null request is ignored; otherwise any exception from abort is swallowed so cleanup in
        // a finally block can never replace the operation's own result or exception.
        if (request != null) {
            try {
                request.abort();
            }
            catch (Exception e) {
                // silent!
            }

            // Removing the request here keeps the tracked list limited to requests that have not
            // yet been cleaned up by their own operation.
            this.requests.remove(request);
        }
    }

    /**
     * Aborts every tracked request and empties the list, but leaves the client, credentials,
     * context and status code in place, so the handler can still run further operations.
     */
    public void close() {

        if (this.requests != null) {
            // Iterating a synchronized list needs an explicit lock on the list; without it a
            // concurrent add or remove could raise ConcurrentModificationException during the
            // loop.
            synchronized (this.requests) {
            for (HttpUriRequest request : this.requests) {
                try {
                    request.abort();
                }
                catch (Exception e) {
                    // silent!
                }
            }

            this.requests.clear();
            }
        }
    }

    /**
     * Routes all later requests through the given proxy and registers its credentials. Defaults
     * fill gaps: a null host becomes "", a port of zero or below becomes 80, a null scheme becomes
     * "http"; for example setProxy(null, 0, null, "u", "p") targets "":80 over http.
     */
    public void setProxy(String host, int port, String scheme, String username, String password) {

        host = host == null ? "" : host;
        port = port > 0 ? port : 80;
        scheme = scheme == null ? "http" : scheme;

        HttpHost proxy = new HttpHost(host, port, scheme);
        // Sets the client's default-proxy route parameter, so the proxy applies to every request
        // made by this client, including ones already running on later retries.
        getClient().getParams().setParameter("http.route.default-proxy", proxy);

        // Realm and scheme are passed as null, which makes the AuthScope match any realm and any
        // authentication scheme at the proxy's host and port.
        addCredentials(host, port, null, null, username, password);
    }

    /**
     * Null username or password become empty strings before the credentials are stored, so
     * UsernamePasswordCredentials always receives non-null values.
     */
    public void addCredentials(String host, int port, String realm, String authScheme,
            String username, String password) {

        username = username == null ? "" : username;
        password = password == null ? "" : password;

        getCredentials().setCredentials(new AuthScope(host, port, realm, authScheme),
                new UsernamePasswordCredentials(username, password));

        // Stores the provider in the shared context under the attribute HttpClient reads for
        // credentials; putting it there again on each call is harmless because it is always the
        // same provider instance.
        getContext().setAttribute("http.auth.credentials-provider", getCredentials());
    }

    /**
     * Uploads the given file to the specified path.
     */
    public void put(File source, String path) {
        put(source, path, false);
    }

    /**
     * Uploads the given file to the specified path, optionally resuming a partial upload.
     */
    public void put(File source, String path, boolean resume) {

        // Forces a leading slash so "docs/a.txt" and "/docs/a.txt" build the same address.
        path = path.startsWith("/") ? path : ("/" + path);

        HttpPut request = getRequest(getDestinationURL() + path, HttpPut.class);
        try {
            byte[] bytes;
            if (source != null) {
                // The whole upload length is taken from the file and narrowed to int, because the
                // data is later read into one byte array.
                int dataLength = (int) source.length();
                int dataOffset = 0;

                if (resume) {
                    // A HEAD probe on the same address learns how much the server already holds;
                    // it is tracked like any other request so close can abort it.
                    HttpHead info = getRequest(getDestinationURL() + path, HttpHead.class);
                    try {
                        // If this call fails, or the reply has no Content-Length header, the
                        // exception is caught below and dataOffset stays 0, so the full file is
                        // uploaded.
                        HttpResponse response = getClient().execute(info, getContext());

                        // server information
                        int resourceContentLength = Integer.valueOf(
                                response.getFirstHeader("Content-Length").getValue()).intValue();
                        // Collects every Accept-Ranges header value, since a server may send the
                        // header more than once; a resume happens only if one value is exactly
                        // "bytes".
                        List<String> acceptRanges = new ArrayList<String>();
                        for (Header entry : response.getHeaders("Accept-Ranges")) {
                            acceptRanges.add(entry.getValue());
                        }

                        // update bytes if easable
                        if (acceptRanges.contains("bytes")) {
                            // Worked example: local file 1000 bytes, server holds 400, so
                            // dataOffset becomes 400, dataLength 600, and the header reads "bytes
                            // 400-999/1000"; the last index is offset plus length minus one and
                            // the total is the full local size.
                            dataOffset = resourceContentLength;
                            dataLength = dataLength - dataOffset;

                            request.addHeader("Content-Range", "bytes " + resourceContentLength + "-"
                                    + (resourceContentLength + dataLength - 1) + "/"
                                    + (resourceContentLength + dataLength));
                        }
                    }
                    catch (Exception exception) {
                        // silent!
                    }
                    finally {
                        // The probe is aborted and untracked whether it succeeded or not, before
                        // the PUT itself is sent.
                        abortRequest(info);
                    }
                }

                // variable to load to memory as byte array the length bytes from file
                FileInputStream input = new FileInputStream(source);
                try {
                // Skips the bytes the server already holds; with no resume dataOffset is 0 and the
                // whole file is read.
                input.skip(dataOffset);

                // read remaining data from file
                bytes = new byte[dataLength];
                // The buffer is sized to the remaining length, so after a resume only the tail of
                // the file is sent as the body.
                input.read(bytes, 0, dataLength);
                }
                finally {
                input.close();
                }
            }
            else {
                // create byte array without data, to send headers only
                bytes = new byte[0];
            }

            // append data
            request.setEntity(new ByteArrayEntity(bytes));

            // execute and update status code
            HttpResponse response = getClient().execute(request, getContext());
            // Any status code is stored, including errors; callers check resSuccessful or the
            // other range checks to learn the outcome.
            setStatusCode(response.getStatusLine().getStatusCode());
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            // Marks the operation as failed without a server reply; resUndefined then returns
            // true.
            setStatusCode(-1);
        }
        finally {
            // Runs on success and on failure, so the PUT never stays in the tracked list after
            // this method returns.
            abortRequest(request);
        }
    }

    /**
     * Downloads without resuming, so the destination file is overwritten with the full body on
     * success.
     */
    public void get(String path, File destination) {
        get(path, destination, false);
    }

    /**
     * Downloads the resource into destination; with resume set and a non-empty local file, asks
     * only for the bytes after the local length.
     */
    public void get(String path, File destination, boolean resume) {

        path = path.startsWith("/") ? path : ("/" + path);

        HttpGet request = getRequest(getDestinationURL() + path, HttpGet.class);
        try {
            if (resume) {
                HttpHead info = getRequest(getDestinationURL() + path, HttpHead.class);
                try {
                    // The destination's current length is the resume point; a missing or empty
                    // file gives 0 and skips the probe, so the whole resource is requested.
                    int localContentLength = (int) destination.length();

                    // appending data: read current items only
                    if (localContentLength > 0) {
                        HttpResponse response = getClient().execute(info, getContext());

                        // server information
                        List<String> acceptRanges = new ArrayList<String>();
                        for (Header entry : response.getHeaders("Accept-Ranges")) {
                            acceptRanges.add(entry.getValue());
                        }

                        // update headers if easable
                        if (acceptRanges.contains("bytes")) {
                            // Example: a local file of 500 bytes gives "bytes=500-", asking for
                            // everything from offset 500 to the end of the resource.
                            request.addHeader("Range", "bytes=" + localContentLength + "-");
                        }
                    }
                }
                catch (Exception exception) {
                    // silent!
                }
                finally {
                    abortRequest(info);
                }
            }

            // execute and update status code
            HttpResponse response = getClient().execute(request, getContext());
            // The status decides both whether the file is written at all and, below, whether it is
            // appended to or replaced.
            setStatusCode(response.getStatusLine().getStatusCode());

            // update resource incase of success only
            if (resSuccessful()) {
                // The whole response body is loaded into memory before anything is written to the
                // file.
                byte[] bytes = EntityUtils.toByteArray(response.getEntity());

                // append data only if partial results received
                boolean append = response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT;

                // Only a 206 Partial Content reply is appended; a 200 reply, even to a range
                // request the server ignored, replaces the file, so the local copy never holds the
                // start of the resource twice.
                FileOutputStream output = new FileOutputStream(destination, append);
                try {
                output.write(bytes);
                }
                finally {
                output.close();
                }
            }
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            // Also reached when writing the file fails after a successful response, so a stored
            // success code is replaced by -1.
            setStatusCode(-1);
        }
        finally {
            abortRequest(request);
        }
    }

    public void delete(String path) {

        path = path.startsWith("/") ? path : ("/" + path);

        HttpDelete request = getRequest(getDestinationURL() + path, HttpDelete.class);
        try {
            // The status is stored as returned; a missing resource shows up as a 4xx code, not as
            // -1.
            HttpResponse response = getClient().execute(request, getContext());
            setStatusCode(response.getStatusLine().getStatusCode());
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            setStatusCode(-1);
        }
        finally {
            abortRequest(request);
        }
    }

    /**
     * Returns the response headers of a HEAD request as a name-to-value map, or null after an
     * IOException.
     */
    public Map<String, String> head(String path) {

        path = path.startsWith("/") ? path : ("/" + path);
        HttpHead request = getRequest(getDestinationURL() + path, HttpHead.class);
        try {
            Map<String, String> result = new HashMap<String, String>();

            HttpResponse response = getClient().execute(request, getContext());
            HeaderIterator headers = response.headerIterator();
            while (headers.hasNext()) {
                Header entry = headers.nextHeader();
                // When a header name appears more than once, the later value replaces the earlier
                // one in the map, so only the last occurrence is kept.
                result.put(entry.getName(), entry.getValue());
            }

            setStatusCode(response.getStatusLine().getStatusCode());
            // The finally block still runs after this return, so the request is aborted and
            // untracked before the map reaches the caller.
            return result;
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
        }
        finally {
            abortRequest(request);
        }

        // Reached only when the catch block ran, because the try block otherwise returns.
        setStatusCode(-1);
        return null;
    }

    /**
     * Returns a set of all HTTP methods that the resource at destination url supports
     */
    public Set<String> options() {
        // Always targets the base URL with a trailing "/", not a caller-supplied path.
        HttpOptions request = getRequest(getDestinationURL() + "/", HttpOptions.class);
        try {
            HttpResponse response = getClient().execute(request, getContext());

            // Add all allowed methods from the server.
            Set<String> result = request.getAllowedMethods(response);

            setStatusCode(response.getStatusLine().getStatusCode());
            return result;
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
        }
        finally {
            abortRequest(request);
        }

        setStatusCode(-1);
        return null;
    }

    /**
     * Moves with overwrite allowed, so an existing resource at the destination may be replaced.
     */
    public void move(String path, String destination) {
        move(path, destination, true);
    }

    public void move(String path, String destination, boolean force) {

        path = path.startsWith("/") ? path : ("/" + path);
        // The destination is normalized the same way as the source so both resolve under the same
        // base URL.
        destination = destination.startsWith("/") ? destination : ("/" + destination);

        HttpMove request = getRequest(getDestinationURL() + path, HttpMove.class);
        try {
            // The destination header needs an absolute address, so the target path is appended to
            // the base URL as well.
            request.setDestination(getDestinationURL() + destination);
            // Sets the overwrite flag; with force false, an existing target should make the server
            // refuse the move instead of replacing it.
            request.setOverwrite(force);

            HttpResponse response = getClient().execute(request, getContext());
            setStatusCode(response.getStatusLine().getStatusCode());
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            setStatusCode(-1);
        }
        finally {
            abortRequest(request);
        }
    }

    /**
     * Copies with overwrite allowed, as move does.
     */
    public void copy(String path, String destination) {
        copy(path, destination, true);
    }

    public void copy(String path, String destination, boolean force) {

        // Reset first so that the early return from the catch block leaves -1 without setting it
        // again there.
        setStatusCode(-1);

        path = path.startsWith("/") ? path : ("/" + path);
        destination = destination.startsWith("/") ? destination : ("/" + destination);

        HttpCopy request = getRequest(getDestinationURL() + path, HttpCopy.class);
        try {
            request.setDestination(getDestinationURL() + destination);
            request.setOverwrite(force);

            HttpResponse response = getClient().execute(request, getContext());
            setStatusCode(response.getStatusLine().getStatusCode());
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            // Returns without another status update, relying on the -1 stored at the start; the
            // finally block still aborts the request.
            return;
        }
        finally {
            abortRequest(request);
        }
    }

    public void lock() {

        setStatusCode(-1);
    }

    public void unlock() {

        setStatusCode(-1);
    }

    public void mkcol(String path) {

        // Reset first, as in copy, so an IOException leaves the status at -1.
        setStatusCode(-1);

        path = path.startsWith("/") ? path : ("/" + path);

        // Creates a single collection at the given path; the server decides whether missing parent
        // collections are an error.
        HttpMkCol request = getRequest(getDestinationURL() + path, HttpMkCol.class);
        try {
            HttpResponse response = getClient().execute(request, getContext());
            setStatusCode(response.getStatusLine().getStatusCode());
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            return;
        }
        finally {
            abortRequest(request);
        }
    }

    /**
     * Runs a PROPFIND of depth 1 and returns, for the target and its direct children, a map of
     * relative path to namespace URI to property name to value; null is returned on a non-2xx
     * status or an IOException.
     */
    public Map<String, Map<String, Map<String, String>>> propfind(String path,
            Map<String, Set<String>> properties) {

        setStatusCode(-1);

        path = path.startsWith("/") ? path : ("/" + path);

        HttpPropfind request = getRequest(getDestinationURL() + path, HttpPropfind.class);
        try {
            StringBuilder xml = new StringBuilder();
            StringBuilder propElements = new StringBuilder();

            // XML header
            xml.append("<D:propfind xmlns:D=\"DAV:\">");
            // A null properties map asks for all properties with allprop instead of listing names.
            if (properties == null) {
                xml.append("<D:allprop/>");
            }
            else {
                // prop Header
                xml.append("<D:prop");
                // Each map entry receives prefix ns0, ns1 and so on by position; the counter also
                // advances for a null key, so prefixes can skip numbers, but each prefix still
                // matches the namespace it was declared for.
                int i = 0;
                for (Map.Entry<String, Set<String>> space : properties.entrySet()) {
                    if (space.getKey() != null) {
                        // header
                        xml.append(" xmlns:ns");
                        xml.append(i);
                        xml.append("=\"");
                        xml.append(space.getKey());
                        xml.append("\"");

                        // appends property names, invalid ones are skipped
                        for (String property : space.getValue()) {
                            // A name must start with a letter or underscore and continue with
                            // letters, digits, underscores, hyphens or dots; for example
                            // "getlastmodified" passes, while "1size" or a null name is left out
                            // of the request.
                            if ((property == null)
                                    || !Pattern.matches(
                                            "^([_]|[A-Z]|[a-z])([_]|[A-Z]|[a-z]|[0-9]|-|\\.)*$",
                                            property)) {
                                new IllegalArgumentException("Invalid property name '" + property
                                        + "' in namespace '" + space.getKey() + "'");
                                continue;
                            }

                            // propfind request
                            propElements.append("<ns");
                            propElements.append(i);
                            propElements.append(":");
                            propElements.append(property);
                            propElements.append("/>");
                        }
                    }

                    i++;
                }

                // prop tail
                xml.append(">");
                xml.append(propElements);
                xml.append("</D:prop>");
            }

            // tail
            xml.append("</D:propfind>");

            // append data
            request.setEntity(new StringEntity(xml.toString(), (String) null));

            // Depth 1 limits the reply to the resource itself and its immediate members.
            request.addHeader("Depth", "1");

            // execute and update status code
            HttpResponse response = getClient().execute(request, getContext());
            // The request buffer is reused to hold the response body, which all the pattern
            // matching below scans.
            xml.setLength(0);
            xml.append(EntityUtils.toString(response.getEntity()));
            setStatusCode(response.getStatusLine().getStatusCode());

            // return nothing unless successful
            if (!resSuccessful()) {
                return null;
            }

            // base path to strip from each entry
            boolean trail = (getDestinationURL().getPath() + path).endsWith("/");
            String[] segments = (getDestinationURL().getPath() + path).split("/");
            StringBuilder builder = new StringBuilder();
            for (String segment : segments) {
                if (segment != null && segment.length() > 0) {
                    builder.append("/");
                    builder.append(segment);
                }
            }
            if (trail) {
                builder.append("/");
            }
            String search = builder.toString();

            // parse propfind response
            Map<String, Map<String, Map<String, String>>> results = new HashMap<String, Map<String, Map<String, String>>>();

            // namespace declaration
            Pattern expression = Pattern.compile("xmlns:([^=]+)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
            // Collects every xmlns:prefix="uri" declaration anywhere in the reply into one
            // prefix-to-URI map; if a prefix is declared twice, the later URI wins for the whole
            // document.
            Matcher declarations = expression.matcher(xml);

            Map<String, String> spaces = new HashMap<String, String>();
            while (declarations.find()) {
                spaces.put(declarations.group(1), declarations.group(2));
            }

            // each entry response
            Pattern responses = Pattern.compile("<[^:]+:response[^<]*>(.*?)</[^:]+:response>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            // Each multistatus response element becomes one entry in the result; matching is lazy,
            // so each match ends at the first closing response tag.
            Matcher items = responses.matcher(xml);

            while (items.find()) {
                Map<String, Map<String, String>> members = new HashMap<String, Map<String, String>>();
                String entry = "";

                // remove the initial destination base path
                Pattern hrefs = Pattern.compile("<[^:]+:href[^<]*>(.*?)</[^:]+:href>",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                // Only the first href of a response is used because of the break below.
                Matcher hrefValues = hrefs.matcher(items.group(1));
                while (hrefValues.find()) {
                    trail = hrefValues.group(1).endsWith("/");
                    segments = hrefValues.group(1).split("/");
                    builder = new StringBuilder();
                    for (String segment : segments) {
                        if (segment != null && segment.length() > 0) {
                            builder.append("/");
                            builder.append(segment);
                        }
                    }
                    if (trail) {
                        builder.append("/");
                    }

                    // Example: base "/dav/docs/" and href "/dav/docs/a.txt" give key "a.txt",
                    // while the collection itself gives "". replace removes every occurrence, not
                    // just a leading one.
                    entry = builder.toString().replace(search, "");
                    break;
                }

                // each entry propstat response
                Pattern stats = Pattern.compile("<[^:]+:propstat[^<]*>(.*?)</[^:]+:propstat>.*?",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher statValues = stats.matcher(items.group(1));
                while (statValues.find()) {
                    // status
                    Matcher matcher = null;
                    // Stays empty when a propstat has no status element, which later makes empty
                    // properties map to null.
                    String status = "";

                    Pattern codes = Pattern.compile("<[^:]+:status[^<]*>(.*?)</[^:]+:status>",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    matcher = codes.matcher(statValues.group(1));
                    if (matcher.find()) {
                        status = matcher.group(1);
                    }

                    // each entry propstat prop value
                    Pattern props = Pattern.compile("<[^:]+:prop[^<]*>(.*?)</[^:]+:prop>.*?",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    Matcher propValues = props.matcher(statValues.group(1));
                    while (propValues.find()) {
                        // each entry propstat prop item
                        Pattern propItemPattern = Pattern.compile("<([^:]+):([^\\s<]+)[^<]*>(.*?)</(\\1):(\\2)>.*?"
                                + "|<([^:]+):([^\\s<]+)[^<]*?/>.*?", Pattern.CASE_INSENSITIVE
                                | Pattern.DOTALL);
                        Matcher propItems = propItemPattern.matcher(propValues.group(1));
                        while (propItems.find()) {
                            String space;
                            String name;
                            String value;
                            if (propItems.group(6) != null && propItems.group(7) != null) {
                                space = propItems.group(6);
                                name = propItems.group(7);
                                // A self-closing property in a propstat whose status text contains
                                // "200" gets "" as its value; in any other propstat, such as one
                                // reporting 404, it gets null so callers can tell a missing
                                // property from an empty one.
                                value = status.contains("200") ? "" : null;
                            }
                            else {
                                space = propItems.group(1);
                                name = propItems.group(2);
                                // The value is the raw text between the tags, with any XML
                                // escaping or nested markup left as it is.
                                value = propItems.group(3);
                            }

                            // The prefix is swapped for its namespace URI from the declarations
                            // map; a prefix never declared in the reply maps to a null key.
                            space = spaces.get(space);
                            Map<String, String> namespaceProperties = members.get(space);
                            namespaceProperties = namespaceProperties == null ? new HashMap<String, String>()
                                    : namespaceProperties;

                            namespaceProperties.put(name, value);
                            members.put(space, namespaceProperties);
                        }
                    }
                }

                // A second response with the same relative key replaces the earlier entry.
                results.put(entry, members);
            }

            return results;
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            return null;
        }
        finally {
            abortRequest(request);
        }
    }

    /**
     * Runs a PROPPATCH built from a namespace-to-properties map and parses the reply into the same
     * nested shape as propfind; properties must not be null, since entrySet is called on it
     * directly.
     */
    public Map<String, Map<String, Map<String, String>>> proppatch(String path,
            Map<String, Map<String, String>> properties) {

        setStatusCode(-1);

        path = path.startsWith("/") ? path : ("/" + path);

        HttpProppatch request = getRequest(getDestinationURL() + path, HttpProppatch.class);
        try {
            StringBuilder xml = new StringBuilder();
            StringBuilder setInstructions = new StringBuilder();
            StringBuilder removeInstructions = new StringBuilder();

            int i = 0;
            xml.append("<D:propertyupdate xmlns:D=\"DAV:\"");
            // Prefixes are assigned by position as in propfind, with the counter advancing for
            // null namespace keys too.
            for (Map.Entry<String, Map<String, String>> space : properties.entrySet()) {
                if (space.getKey() != null) {
                    // header
                    xml.append(" xmlns:ns");
                    xml.append(i);
                    xml.append("=\"");
                    xml.append(space.getKey());
                    xml.append("\"");

                    // appends set and remove instructions, invalid names are skipped
                    for (Map.Entry<String, String> property : space.getValue().entrySet()) {
                        // Uses the same name rule as propfind; names that fail it are left out of
                        // the request.
                        if ((property.getKey() == null)
                                || !Pattern
                                        .matches("^([_]|[A-Z]|[a-z])([_]|[A-Z]|[a-z]|[0-9]|-|\\.)*$",
                                                property.getKey())) {
                            new IllegalArgumentException("Invalid property name '" + property.getKey()
                                    + "' in namespace '" + space.getKey() + "'");
                            continue;
                        }

                        // create remove instruction
                        if (property.getValue() == null) {
                            removeInstructions.append("<D:remove><D:prop><ns");
                            removeInstructions.append(i);
                            removeInstructions.append(":");
                            removeInstructions.append(property.getKey());
                            removeInstructions.append("/></D:prop></D:remove>");
                            continue;
                        }

                        // create set instruction
                        setInstructions.append("<D:set><D:prop><ns");
                        setInstructions.append(i);
                        setInstructions.append(":");
                        setInstructions.append(property.getKey());
                        setInstructions.append(">");
                        // The value is passed through Entities.XML.escape before being placed
                        // between the tags.
                        setInstructions.append(Entities.XML.escape(property.getValue()));
                        setInstructions.append("</ns");
                        setInstructions.append(i);
                        setInstructions.append(":");
                        setInstructions.append(property.getKey());
                        setInstructions.append("></D:prop></D:set>");
                    }
                }

                i++;
            }

            // close xml
            xml.append(">");
            // All set instructions are written before all remove instructions, whatever order the
            // caller's map used.
            xml.append(setInstructions);
            xml.append(removeInstructions);
            xml.append("</D:propertyupdate>");

            // append data
            request.setEntity(new StringEntity(xml.toString(), (String) null));

            // execute and update status code
            HttpResponse response = getClient().execute(request, getContext());
            xml.setLength(0);
            xml.append(EntityUtils.toString(response.getEntity()));
            // The status is stored after the body is read, so an IOException while reading the
            // reply leaves -1.
            setStatusCode(response.getStatusLine().getStatusCode());

            // return nothing unless successful
            if (!resSuccessful()) {
                return null;
            }

            // base path to strip from each entry
            boolean trail = (getDestinationURL().getPath() + path).endsWith("/");
            String[] segments = (getDestinationURL().getPath() + path).split("/");
            StringBuilder builder = new StringBuilder();
            for (String segment : segments) {
                if (segment != null && segment.length() > 0) {
                    builder.append("/");
                    builder.append(segment);
                }
            }
            if (trail) {
                builder.append("/");
            }
            // Built like the base path in propfind, so result keys are relative to the patched
            // resource.
            String search = builder.toString();

            // parse PROPPATCH response
            Map<String, Map<String, Map<String, String>>> results = new HashMap<String, Map<String, Map<String, String>>>();

            // namespace declaration
            Pattern expression = Pattern.compile("xmlns:([^=]+)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
            Matcher declarations = expression.matcher(xml);

            Map<String, String> spaces = new HashMap<String, String>();
            while (declarations.find()) {
                spaces.put(declarations.group(1), declarations.group(2));
            }

            // each entry response
            Pattern responses = Pattern.compile("<[^:]+:response[^<]*>(.*?)</[^:]+:response>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher items = responses.matcher(xml);

            while (items.find()) {
                Map<String, Map<String, String>> members = new HashMap<String, Map<String, String>>();
                String entry = "";

                // remove the initial destination base path
                Pattern hrefs = Pattern.compile("<[^:]+:href[^<]*>(.*?)</[^:]+:href>",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher hrefValues = hrefs.matcher(items.group(1));
                while (hrefValues.find()) {
                    trail = hrefValues.group(1).endsWith("/");
                    segments = hrefValues.group(1).split("/");
                    builder = new StringBuilder();
                    for (String segment : segments) {
                        if (segment != null && segment.length() > 0) {
                            builder.append("/");
                            builder.append(segment);
                        }
                    }
                    if (trail) {
                        builder.append("/");
                    }

                    entry = builder.toString().replace(search, "");
                    break;
                }

                // each entry propstat response
                Pattern stats = Pattern.compile("<[^:]+:propstat[^<]*>(.*?)</[^:]+:propstat>.*?",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher statValues = stats.matcher(items.group(1));
                while (statValues.find()) {
                    // status
                    Matcher matcher = null;
                    String status = "";

                    Pattern codes = Pattern.compile("<[^:]+:status[^<]*>(.*?)</[^:]+:status>",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    matcher = codes.matcher(statValues.group(1));
                    if (matcher.find()) {
                        status = matcher.group(1);
                    }

                    // error description
                    String description = "";

                    Pattern messages = Pattern.compile(
                            "<[^:]+:responsedescription[^<]*>(.*?)</[^:]+:responsedescription>",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    matcher = messages.matcher(statValues.group(1));
                    if (matcher.find()) {
                        description = matcher.group(1);
                    }

                    // each entry propstat prop value
                    Pattern props = Pattern.compile("<[^:]+:prop[^<]*>(.*?)</[^:]+:prop>.*?",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    Matcher propValues = props.matcher(statValues.group(1));
                    while (propValues.find()) {
                        // each entry propstat prop item
                        Pattern propItemPattern = Pattern.compile("<([^:]+):([^\\s<]+)[^<]*>(.*?)</(\\1):(\\2)>.*?"
                                + "|<([^:]+):([^\\s<]+)[^<]*?/>.*?", Pattern.CASE_INSENSITIVE
                                | Pattern.DOTALL);
                        Matcher propItems = propItemPattern.matcher(propValues.group(1));
                        while (propItems.find()) {
                            String space;
                            String name;
                            String value;
                            if (propItems.group(6) != null && propItems.group(7) != null) {
                                space = propItems.group(6);
                                name = propItems.group(7);
                                // A self-closing property in a non-200 propstat gets its status
                                // and description joined by a space, such as the status line
                                // followed by the server's explanation; in a 200 propstat it gets
                                // "".
                                value = status.contains("200") ? "" : (status.trim() + " " + description.trim());
                            }
                            else {
                                space = propItems.group(1);
                                name = propItems.group(2);
                                value = propItems.group(3);
                            }

                            space = spaces.get(space);
                            Map<String, String> namespaceProperties = members.get(space);
                            namespaceProperties = namespaceProperties == null ? new HashMap<String, String>()
                                    : namespaceProperties;

                            namespaceProperties.put(name, value);
                            members.put(space, namespaceProperties);
                        }
                    }
                }

                results.put(entry, members);
            }

            return results;
        }
        catch (IOException exception) {
            Assert.debug(exception.getMessage());
            return null;
        }
        finally {
            abortRequest(request);
        }
    }

    /**
     * Kept private so the status changes only as a result of an operation.
     */
    private void setStatusCode(int code) {
        this.statusCode = code;
    }

    /**
     * Returns the status code associated to the latest operation
     */
    public int getStatusCode() {
        // Reflects only the most recent operation on this handler.
        return this.statusCode;
    }

    /**
     * Indicates whether the status code is undefined
     */
    public boolean resUndefined() {
        // True before any operation and after any failure that produced no server reply.
        return getStatusCode() == -1;
    }

    /**
     * Indicates whether the status code is informational
     */
    public boolean resInformational() {
        return (getStatusCode() >= 100) && (getStatusCode() <= 199);
    }

    /**
     * Indicates whether the status code is successful
     */
    public boolean resSuccessful() {
        // Used by get, propfind and proppatch to decide whether to write the file or parse the
        // reply; any code from 200 to 299, including 206 and 207, counts as success.
        return (getStatusCode() >= 200) && (getStatusCode() <= 299);
    }

    /**
     * Indicates whether the status code is redirection
     */
    public boolean resRedirection() {
        return (getStatusCode() >= 300) && (getStatusCode() <= 399);
    }

    /**
     * Indicates whether the status code is client error
     */
    public boolean resClientError() {
        return (getStatusCode() >= 400) && (getStatusCode() <= 499);
    }

    /**
     * Indicates whether the status code is server error
     */
    public boolean resServerError() {
        // Codes outside 100 to 599 other than -1 satisfy none of these checks.
        return (getStatusCode() >= 500) && (getStatusCode() <= 599);
    }
}
