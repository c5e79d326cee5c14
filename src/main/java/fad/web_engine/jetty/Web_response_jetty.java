/*
 * Adapts a servlet HttpServletResponse to the Web_response interface and supplies the stream that
 * body bytes are written to. Writes pass through an optional gzip layer into
 * Counting_output_stream, which buffers and counts them in memory. Each flush copies the buffer to
 * the servlet output, adds chunk framing when Transfer-Encoding says chunked, and commits with
 * flushBuffer. Gzip is chosen once, at construction, from the request's Accept-Encoding and
 * Content-Encoding headers. Status, content type and headers go straight to the servlet response;
 * header() merges CORS lists and refuses to replace a Content-Encoding that is already set.
 */
package fad.web_engine.jetty;

import fad.web_engine.Web_response_base;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import galteza.text.Strings;

import org.apache.commons.io.Charsets;
import org.eclipse.jetty.server.HttpOutput;

import wt_kit.Web_request;
import wt_kit.Web_response;

@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class Web_response_jetty extends Web_response_base {

    private final HttpServletResponse servlet_response;
    private final HttpOutput http_output;
    private final OutputStream output_stream;
    private boolean has_written_to = false;

    Web_response_jetty(HttpServletResponse servlet_response, Web_request web_request) throws IOException {
        this.servlet_response = servlet_response;
        // The same servlet stream is cast to Jetty's HttpOutput so the output's closed state can
        // be queried. A non-Jetty stream throws ClassCastException here.
        this.http_output = (HttpOutput) servlet_response.getOutputStream();
        this.output_stream = wrap_zipped_stream(web_request, servlet_response.getOutputStream());
    }

    private OutputStream wrap_zipped_stream(Web_request request, OutputStream os) throws IOException {
        if (status_code().isPresent() && status_code().get() == 304)
            return os;
        Optional<String> a_enc = request.header_value("Accept-Encoding");
        Optional<String> c_enc = request.header_value("Content-Encoding");
        // A plain substring test, so both "gzip, deflate" and "x-gzip" count.
        boolean should_zip = a_enc.isPresent() && a_enc.get().contains("gzip");
        boolean should_iz = c_enc.isPresent() && c_enc.get().contains("gzip");
        // The counting stream sits under gzip, so it counts compressed bytes and the
        // Content-Length set at close matches what is sent.
        FilterOutputStream fos = new Counting_output_stream(this, (Web_request_jetty) request, http_output, os);
        if (should_zip || should_iz) {
            // true turns on sync flush, so each flush() pushes the data compressed so far down to
            // the counting stream. Level 9 is the strongest compression.
            fos = new Local_gzip_output_stream(fos, true, 9);
            // Goes through header(), which leaves an already set Content-Encoding untouched.
            header("Content-Encoding", "gzip");
        }
        return fos;
    }

    @Override
    public Web_response encoding(String encoding) {
        servlet_response.setCharacterEncoding(encoding);
        return this;
    }

    @Override
    public OutputStream output_stream() {
        return output_stream;
    }

    @Override
    public boolean has_written_to() {
        return has_written_to;
    }

    @Override
    public Web_response_jetty content_type_string(String content_type) {
        servlet_response.setContentType(content_type);
        return this;
    }

    @Override
    public Optional<String> content_type_string() {
        String content_type = Strings.nullToEmpty(servlet_response.getContentType());
        // A null or empty content type is reported as absent.
        return content_type.isEmpty() ? Optional.empty() : Optional.of(content_type);
    }

    private int status_code = -1;

    @Override
    public Optional<Integer> status_code() {
        // -1 means no status has been set through this class.
        return status_code == -1 ? Optional.empty() : Optional.of(status_code);
    }

    @Override
    public Web_response status_code(int code) {
        status_code = code;
        servlet_response.setStatus(code);
        // The header is nulled directly on the servlet response, bypassing header(), which would
        // refuse to touch a Content-Encoding that is already set.
        if (code == 304)
            servlet_response.setHeader("Content-Encoding", null);
        return this;
    }

    @Override
    public Web_response redirect(String new_uri) throws IOException {
        servlet_response.sendRedirect(new_uri);
        // flushBuffer commits the redirect. The status chosen by the container in sendRedirect is
        // then read back so status_code() reports it.
        servlet_response.flushBuffer();
        status_code = servlet_response.getStatus();
        return this;
    }

    @Override
    public Optional<String> header(String key) {
        return Optional.ofNullable(servlet_response.getHeader(key));
    }

    /**
     * sets the response header
     * @param name header key
     * @param value header value
     */
    @Override
    public void header(final String name, final String value0) {
        String value = value0;
        switch(name) {
            case "Access-Control-Allow-Headers":
            case "Access-Control-Expose-Headers":
                // Values join the existing list with ", ": existing "X-A" plus "X-B" gives "X-A,
                // X-B". An existing "*" or empty value is replaced instead.
                String current_value = servlet_response.getHeader(name);
                if (!Strings.nullToEmpty(current_value).isEmpty() && !"*".equals(current_value))
                    value = current_value + ", " + value;
                break;
            case "Content-Encoding":
                // The first non-empty Content-Encoding wins, and any later call returns without
                // setting one.
                if (! Strings.nullToEmpty(servlet_response.getHeader("Content-Encoding")).isEmpty())
                    return;
        }
        servlet_response.setHeader(name, value);
    }

    // Buffers and counts written bytes; on flush writes them to the response,
    // framed as a chunk when the response is chunked.
    private static class Counting_output_stream extends FilterOutputStream {

        private final OutputStream response_output_stream;
        private final Web_response_jetty web_response;
        private final Web_request_jetty web_request;
        private final HttpOutput http_output;

        /**
         * In chunked mode this is reset after each chunk. Otherwise only a 304 resets it, so it
         * totals the whole body.
         */
        private long count; // in bytes

        public Counting_output_stream(Web_response_jetty web_response,
                                      Web_request_jetty web_request,
                                      HttpOutput http_output,
                                      OutputStream response_output_stream
                                      ) {
            // The filter target is an in-memory buffer, replaced after each flush;
            // response_output_stream is the real destination.
            super(new ByteArrayOutputStream());
            this.web_response = web_response;
            this.web_request = web_request;
            this.http_output = http_output;
            this.response_output_stream = response_output_stream;
        }

        private ByteArrayOutputStream byte_array_output_stream() {
            return (ByteArrayOutputStream) out;
        }

        private ByteArrayOutputStream byte_array_output_stream(ByteArrayOutputStream stream) {
            return (ByteArrayOutputStream) (out =stream);
        }


        public long count() {
            return count;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // Writes reach only the buffer; nothing goes to the client until flush() or close().
            byte_array_output_stream().write(bytes, offset, length);
            count += length;
        }

        @Override
        public void write(int b) throws IOException {
            byte_array_output_stream().write(b);
            count++;
        }


        private boolean discard_if_not_modified() {
            // With status 304 the buffered body is thrown away and the count zeroed, so no body is
            // sent.
            if (web_response.status_code().orElse(-1) != 304)
                return false;
            byte_array_output_stream().reset();
            count = 0;
            return true;
        }

        /**
         * When gzip wraps this stream, GZIPOutputStream.close() writes the gzip trailer into this
         * buffer before calling this method, so the trailer is counted too.
         */
        @Override
        public void close() throws IOException {
            // Content-Length must be set before flush(), because flush commits the response
            // through flushBuffer. It is skipped for chunked responses, 304 responses or when already set.
            // a 304's body is discarded by flush()
            boolean not_modified = web_response.status_code().orElse(-1) == 304;
            String transfer_encoding = web_response.header("Transfer-Encoding").orElse("");
            if (!not_modified && !transfer_encoding.contains("chunked") && !web_response.header("Content-Length").isPresent())
                web_response.header("Content-Length", String.valueOf(count()));
            flush();
            response_output_stream.close();
        }

        @Override
        public void flush() throws IOException {
            if (discard_if_not_modified())
                return;
            byte_array_output_stream().flush();
            byte[] buf = byte_array_output_stream().toByteArray();
            // An empty buffer returns before any status is set, so an empty flush commits nothing.
            if (buf.length <= 0)
                return;
            // The first non-empty flush without a status sets 200, unless the request reports
            // is_sse().
            if (!web_response.status_code().isPresent()) {
                if (!web_request.is_sse())
                    web_response.status_code(200);
            }
            String transfer_encoding = web_response.header("Transfer-Encoding").orElse("");
            boolean is_chunked = transfer_encoding.contains("chunked");
            // Each chunk is a hex size line, the data, then CRLF; a count of 26 is sent as
            // "1a\r\n", the bytes, then "\r\n".
            if (is_chunked && count > 0) {
                long count = count();
                byte[] count_bytes = String.format("%x\r\n", count).getBytes(Charsets.US_ASCII);
                // Every write is preceded by a closed check, so once the servlet output closes,
                // the flush stops without an exception and the buffer keeps its bytes.
                if (http_output.isClosed())
                    return;
                response_output_stream.write(count_bytes);
            }
            if (http_output.isClosed())
                return;
            response_output_stream.write(buf);
            if (is_chunked && count > 0) {
                byte[] crlf = "\r\n".getBytes(Charsets.US_ASCII);
                if (http_output.isClosed())
                    return;
                response_output_stream.write(crlf);
                count = 0;
            }
            if (http_output.isClosed())
                return;
            response_output_stream.flush();
            // flushBuffer commits status and headers, so headers set after the first non-empty
            // flush no longer reach the client.
            web_response.servlet_response.flushBuffer();
            out.close();
            // A fresh buffer makes the next flush send only bytes written after this one.
            out = new ByteArrayOutputStream();
            byte_array_output_stream(new ByteArrayOutputStream());
        }
    }

    @Override
    public boolean is_closed() {
        return http_output.isClosed();
    }

    private class Local_gzip_output_stream extends GZIPOutputStream {

        public Local_gzip_output_stream(OutputStream os, boolean should_flush, int compression_level) throws IOException {
            super(os, should_flush);
            // The level goes to the protected Deflater def that DeflaterOutputStream uses.
            compression_level(compression_level);
        }

        public void compression_level(int compression_level) {
            def.setLevel(compression_level);
        }

    }

}
