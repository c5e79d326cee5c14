/*
 * Feeds one response body to CEF from an InputStream. processRequest reports at once that headers
 * are ready. getResponseHeaders then sends status 200, the stored MIME type and a wildcard CORS
 * header. CEF then calls readResponse again and again, and each call copies the next chunk into
 * CEF's buffer until the stream ends or cancel closes it.
 */
package fad.swingXt;

import fad.util.Assert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

final class JCEF_stream_handler extends CefResourceHandlerAdapter {

    private final String mime_type;
    private final InputStream myInputStream;

    JCEF_stream_handler(String raw_html_content) {
        super();
        // Raw HTML is held as its UTF-8 bytes and always served as text/html.
        myInputStream = new ByteArrayInputStream(raw_html_content.getBytes(StandardCharsets.UTF_8));
        mime_type = "text/html";
    }

    JCEF_stream_handler(InputStream inputStream, String mime_type) {
        myInputStream = inputStream;
        // Parameters are dropped here, so "text/html; charset=UTF-8" is stored as "text/html".
        this.mime_type = extract_mime_type(mime_type);
    }

    @Override
    public boolean processRequest(final CefRequest request,
                                  final CefCallback callback) {
        callback.Continue();
        return true;
    }

    /**
     * Uses find, so the first type/subtype run anywhere in the string is taken. A string with no
     * such run, such as an empty one, returns null, and a null argument throws.
     */
    public static String extract_mime_type(String mime_type) {
        final Pattern mime_type_pattern = Pattern.compile("([a-zA-Z\\-]+/[a-zA-Z\\-+]+)(?:;.*)?");
        Matcher mime_matcher = mime_type_pattern.matcher(mime_type);
        if (mime_matcher.find()) {
            return mime_matcher.group(1);
        } else {
            return null;
        }
    }


    @Override
    public void getResponseHeaders(final CefResponse cefResponse,
                                   final IntRef response_length,
                                   StringRef redirectUrl) {
        // No length is set on response_length, so CEF learns where the body ends only when
        // readResponse returns false.
        cefResponse.setMimeType(mime_type);
        cefResponse.setHeaderByName("Access-Control-Allow-Origin", "*", true);
        cefResponse.setStatus(HttpURLConnection.HTTP_OK);

    }

    @Override
    public boolean readResponse(final byte[] data_out,
                                final int bytes_to_read,
                                final IntRef bytes_read_ref,
                                final CefCallback callback) {
        // A null stream gives an empty body.
        if (myInputStream == null) {
            bytes_read_ref.set(0);
            return false;
        }
        try {
            // Each call reads at most bytes_to_read bytes. An end-of-stream result closes the
            // stream, and returning false tells CEF the body is complete.
            int bytes_read = myInputStream.read(data_out, 0, bytes_to_read);
            if (bytes_read < 0) {
                myInputStream.close();
                bytes_read_ref.set(0);
                return false;
            } else {
                bytes_read_ref.set(bytes_read);
                return true;
            }
        } catch (IOException e) {
            Assert.debug(e);
            bytes_read_ref.set(0);
            return false;
        }
    }

    @Override
    public void cancel() {
        try {
            if(myInputStream != null) {
                myInputStream.close();
            }
        } 
        catch (IOException e) {
            Assert.debug(e);
        }          
    }
}
