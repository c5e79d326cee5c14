/*
 * Runs a small HTTP/1.1 server: a daemon accept thread hands each accepted socket to its own
 * thread running an HttpConnection. The connection reads the header block into a fixed buffer and
 * pushes any body bytes back onto the stream. It parses the request line and headers into a
 * case-insensitive map, answers "Expect: 100-continue", and for POST and PUT copies the body
 * (chunked or sized) into a ByteBuffer. It then asks the overridable serve() for an HttpResponse
 * and writes it. start() must be called after construction to begin accepting, and stop() closes
 * the listening socket and waits for the accept thread to end.
 */
package fad.messaging.server;

import fad.util.LogUtils;
import fad.util.io.ByteBuffer;
import fad.util.io.Files;

import fusion.lang.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Logger;

public class HttpServer {

    /**
     * Size of the header buffer, the pushback capacity and the body read slices; 8192 fits in a
     * short, whose maximum is 32767.
     */
    private static final short BUFFER_SIZE = 8192;
    private final ServerSocket serverSocket = new ServerSocket();
    private final Thread serverThread;
    public static Logger logger = LogUtils.getLogger("ima");

    public HttpServer(int port) throws IOException {
        this(null, port);
    }

    public HttpServer(final String ip, int port) throws IOException {
        // A null ip binds the port on the wildcard address.
        serverSocket.bind(ip != null ? new InetSocketAddress(ip, port) : new InetSocketAddress(port));

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the socket in stop() makes accept() throw; the catch prints it and the
                // loop condition then sees the closed socket and exits.
                do {
                    try {
                        final Socket socket = serverSocket.accept();
                        // A read that blocks longer than 4000 ms on this socket throws
                        // SocketTimeoutException, which ends that connection through the
                        // IOException handlers.
                        socket.setSoTimeout(4000);

                        new Thread(new HttpConnection(socket)).start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } while (!serverSocket.isClosed());
            }
        });
        serverThread.setDaemon(true);
        serverThread.setName("httpServerThread");
    }

    /**
     * supported http request methods
     */
    public enum HttpMethod {
        GET, POST, PUT;

        /**
         * Matches case-insensitively, so "post" gives POST; any other method name gives null, and
         * handleConnection then skips the body and still calls serve().
         */
        static HttpMethod create(String method) {
            for (HttpMethod m : HttpMethod.values()) {
                if (m.toString().equalsIgnoreCase(method)) {
                    return m;
                }
            }
            return null;
        }
    }

    public enum HttpStatus {
        CONTINUE(100, "CONTINUE"),
        OK(200, "OK"),
        BAD_REQUEST(400, "Bad Request"),
        NOT_FOUND(404, "Not Found"),
        INTERNAL_SERVER_ERROR(500, "Internal Server Error");

        private final int statusCode;
        private final String description;

        HttpStatus(int statusCode, String description) {
            this.statusCode = statusCode;
            this.description = description;
        }

        public int getStatusCode() { return statusCode; }

        /**
         * Yields the status-line text, for example "404 Not Found", which send() places after
         * "HTTP/1.1 ".
         */
        public String getDescription() { return statusCode + " " + description; }
    }

    /**
     * Swallows close failures so cleanup in finally blocks cannot replace an earlier exception.
     */
    private static final void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
            }
        }
    }

    private static final void log(int x) {
        logger.info(String.valueOf(x));
    }

    /**
     * Logs each byte from s up to but not including e as a separate signed decimal value.
     */
    private static final void log(byte b[], int s, int e) {
        for (int i = s; i < e; ++i) {
            log(b[i]);
        }
    }

    private static final void logLn(final String s) {
        logger.info(s);
    }

    public void start() {
        serverThread.start();
    }

    public void stop() {
        if (!serverSocket.isClosed()) {
            close(serverSocket);
        }
        if (serverThread != null) {
            try {
                // Returns once the accept loop has seen the closed socket.
                serverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        try {
            HttpServer server = new HttpServer(9091);
            server.start();
            try {
                // Blocks until one byte or end of input arrives on standard input, then shuts
                // down.
                System.in.read();
            } catch (Throwable e) {
            }
            server.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * available for overriding by a subclass. returning null means no response is sent.
     * @param connection connection with this request
     * @return Response
     */
    protected HttpResponse serve(HttpConnection connection) {
        return new HttpResponse(connection);
    }

    /**
     * http connection let developer parse and read request's data easily.
     */
    public class HttpConnection implements Runnable {

        private final Socket socket;
        private HttpMethod method;
        private String uriString;
        /**
         * Header names compare case-insensitively, so "content-length" and "Content-Length" hit
         * the same entry; a repeated header keeps its last value.
         */
        private final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        /**
         * Shared by parseHeader and parseBody: after header parsing it holds the total bytes read
         * into the header buffer, which parseBody compares with borderOffset to size a body that
         * has no Content-Length.
         */
        private int curReadLength;

        public HttpMethod getMethod() { return method; }

        public String getUriString() { return uriString; }

        protected RandomAccessFile getTmpFile() throws IOException {
            File file = Files.createTempFile("httpServer", ".txt");
            // Opens the new file for both reading and writing.
            return new RandomAccessFile(file, "rw");
        }

        public boolean isChunkedTransfer() {
            String transferEncoding = Strings.nullToEmpty(params.get("Transfer-Encoding"));
            // The comparison is case-sensitive and exact, so "Chunked" or "gzip, chunked" do not
            // count as chunked.
            return transferEncoding.equals("chunked");
        }

        public boolean isContinueExpected() {
            // "Expect: 100-continue" asks the server to confirm before the client sends the body
            String expect = Strings.nullToEmpty(params.get("Expect"));
            return expect.equalsIgnoreCase("100-continue");
        }

        // Reads the hex size line that precedes each chunk of a chunked transfer.
        private final long readChunkSize(InputStream in) throws IOException {
            // Parses hex digits until CRLF; after the first non-hex character, such as ";" of a
            // chunk extension, later digits are ignored, so "1a;x=f\r\n" gives 26.
            final long timeStart = System.currentTimeMillis();

            // read hex chunk size from input stream
            long size = 0;
            boolean ext = false;

            int r;
            while ((r = in.read()) > -1) {
                if (r == '\r') {
                    // A '\r' not followed by '\n' consumes that next byte, and the '\r' itself
                    // then falls through as a non-digit that sets ext.
                    int b = in.read();
                    if (b == '\n') {
                        break;
                    }
                }
                final int d = Character.digit(r, 16);
                if (d < 0) {
                    ext = true;
                } else if (!ext) {
                    size *= 16;
                    size += d;
                }
            }
            // End of stream before CRLF returns whatever was parsed, so an empty stream gives 0
            // and ends the chunk loop.
            return size;
        }

        public InputStream getBodyStream() throws IOException {
            initBodyStream();
            // Returns the read side of the same ByteBuffer that parseBody writes into.
            return bodyInStream;
        }

        protected void initBodyStream() throws IOException {
            // Creates the buffer only once per connection, so parseBody and getBodyStream share it
            // whichever runs first.
            if (outputBuffer == null) {
                outputBuffer = new ByteBuffer();
                bodyOutStream = outputBuffer.asOutputStream();
                bodyInStream = outputBuffer.asInputStream();
            }
        }

        private HttpConnection(Socket socket) throws IOException {
            this.socket = socket;
        }

        private OutputStream bodyOutStream;
        private InputStream bodyInStream;
        private ByteBuffer outputBuffer;

        protected void parseBody(final InputStream inputStream, final OutputStream outputStream) throws IOException {

            long size = 0;
            String contentLength;
            if ((contentLength = params.get("Content-Length")) != null) {
                // A non-numeric Content-Length throws NumberFormatException, caught in
                // handleConnection.
                size = Integer.parseInt(contentLength);
            }
            else if (borderOffset < curReadLength) {
                // Without Content-Length, the size is only the body bytes already read with the
                // header; for example 300 bytes read and borderOffset 120 give 180.
                size = curReadLength - borderOffset;
            }
            initBodyStream();
            try {
                long chunk;
                if (isChunkedTransfer()) {
                    final byte[] chunkData = new byte[BUFFER_SIZE];
                    // Each chunk is copied in slices of at most BUFFER_SIZE bytes until its size
                    // reaches 0; a zero-size chunk ends the loop.
                    while ((chunk = readChunkSize(inputStream)) > 0) {
                        while(chunk > 0){
                            final int read = inputStream.read(chunkData, 0, (int) Math.min(chunk, BUFFER_SIZE));
                            if (read < 0) {
                                break;
                            }
                            // A read of -1 leaves the inner loop with chunk still positive, and
                            // the next readChunkSize then sees end of stream and returns 0.
                            curReadLength = read;
                            chunk -= read;
                            if (read > 0) {
                                bodyOutStream.write(chunkData, 0, read);
                            }
                        }
                        inputStream.skip(2); // skip crlf between chunks
                    }
                }
                else {
                    final byte[] data = new byte[BUFFER_SIZE];

                    // Reads at most the remaining size each time, so Content-Length 20000 is taken
                    // as 8192, 8192 and 3616 bytes.
                    while (size > 0) {
                        curReadLength = inputStream.read(data, 0, (int)(size > 0 ? Math.min(size, BUFFER_SIZE) : BUFFER_SIZE));
                        if (curReadLength < 0) {
                            break;
                        }
                        size -= curReadLength;
                        if (curReadLength > 0) {
                            bodyOutStream.write(data, 0, curReadLength);
                        }
                    }
                }
            }
            finally {
                // Closes the write side even when reading fails.
                close(bodyOutStream);
            }
        }

        /**
         * Index just past the blank line (CRLFCRLF) ending the header block; zero means it has not
         * been found yet.
         */
        private int borderOffset;

        /* headers read until extra linebreak */
        protected void parseHeader(final PushbackInputStream pin, final OutputStream outputStream) throws IOException {

            final byte[] headBuffer = new byte[BUFFER_SIZE];

            int r;
            int s = 0;

            do {
                // Appends after the bytes already buffered; once the buffer is full the length
                // asked for is 0, read returns 0 and the loop ends.
                r = pin.read(headBuffer, curReadLength, BUFFER_SIZE - curReadLength);
                if (r == -1) {
                    close(pin);
                    close(outputStream); }

                curReadLength += r;

                // s is not reset between reads, so each pass scans only bytes it has not checked;
                // for a header ending at bytes 96 to 99, s stops at 96 and borderOffset is 100.
                for (; s + 3 < curReadLength; ++s) {
                    if (headBuffer[s] == '\r' &&
                        headBuffer[s + 1] == '\n' &&
                        headBuffer[s + 2] == '\r' &&
                        headBuffer[s + 3] == '\n') {
                        borderOffset = s + 4;
                        break;
                    }
                }

                if (borderOffset > 0) {
                    if (borderOffset < curReadLength) {
                        // Body bytes read along with the header are pushed back so parseBody reads
                        // them first; the pushback capacity equals the buffer size, so they always
                        // fit.
                        pin.unread(headBuffer, borderOffset, curReadLength - borderOffset);
                    }
                    break;
                }
            }
            while (r > 0);

            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream(headBuffer, 0, curReadLength)));

            final String requestLine = reader.readLine();
            String line;
            if ((line = requestLine) != null) {
                final StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens()) {
                    // blank request line
                    throw new RuntimeException("Bad Request");
                }
                else {
                    this.method = HttpMethod.create(st.nextToken());
                    // A request line with only one token makes this nextToken throw, which
                    // handleConnection catches and prints.
                    this.uriString = st.nextToken();

                    // Header lines are read only when the request line has a third token (the
                    // protocol version).
                    if (st.hasMoreTokens()) {
                        line = reader.readLine();
                        while (line != null && line.trim().length() > 0) {
                            final int p = line.indexOf(':');
                            // Lines without a colon, or starting with one, are skipped; names and
                            // values are trimmed.
                            if (p > 0) {
                                this.params.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
                            }
                            line = reader.readLine();
                        }
                    }
                }
            }
        }

        /**
         * process header and body of an HTTP request
         */
        protected void handleConnection(final InputStream inputStream, final OutputStream outputStream) throws SocketException {
            try {
                logLn("###########################################################################");
                // Wraps the stream with BUFFER_SIZE pushback room so parseHeader can return
                // over-read body bytes.
                final PushbackInputStream pin = new PushbackInputStream(inputStream, BUFFER_SIZE);
                // parse the header if necessary
                if (this.params.size() == 0) {
                    parseHeader(pin, outputStream);
                    if (isContinueExpected()) {
                        // confirm with "100 Continue" so the client sends the body
                        new HttpResponse(this, HttpStatus.CONTINUE).send(outputStream);
                    }
                }
                if (HttpMethod.POST.equals(getMethod()) || HttpMethod.PUT.equals(getMethod())) {
                    parseBody(pin, outputStream);
                }

                final HttpResponse r = serve(this);
                if (r == null) {
                    // Thrown and caught right here, so nothing is written for a null response
                    // before the streams are closed.
                    throw new HTTPException(HttpStatus.INTERNAL_SERVER_ERROR);
                }
                else {
                    r.send(outputStream);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closing a socket's stream closes the socket, so the loop in run() normally ends
                // after this one request.
                close(outputStream);
                close(inputStream);
                logLn("");
                logLn("###########################################################################");
            }
        }

        @Override
        public void run() {

            try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {

                while (!socket.isClosed()) {
                    // A fresh LoggingInputStream each pass logs every byte read from the socket.
                    handleConnection(new LoggingInputStream(in), out);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static class HTTPException extends Exception {
        public final HttpStatus status;

        public HTTPException(HttpStatus status) {
            this.status = status;
        }
    }

    /**
     * Holds a status, a header map and an optional body stream; send() writes the status line, the
     * headers, a blank line and then the body bytes.
     */
    public static class HttpResponse {

        private final HttpConnection connection;
        private final HttpStatus status;
        private final InputStream dataStream;
        private Map<String, String> header;

        public HttpResponse(HttpConnection connection) {
            this(connection, HttpStatus.NOT_FOUND, "text/plain", HttpStatus.NOT_FOUND.getDescription());
        }

        public HttpResponse(HttpConnection connection, HttpStatus status) {
            this(connection, status, (InputStream) null);
        }

        public HttpResponse(HttpConnection connection, HttpStatus status, InputStream inputStream) {
            this(connection, status, null, -1, inputStream);
        }

        public HttpResponse(HttpConnection connection, HttpStatus status, Map<String, String> header) {
            this(connection, status, null, -1, null, header);
        }

        public HttpResponse(HttpConnection connection, HttpStatus status, String mimeType, String content) {
            // The string is encoded with the platform default charset, and no Content-Length is
            // set.
            this(connection, status, mimeType, -1, content != null ? new ByteArrayInputStream(content.getBytes()) : null);
        }

        public HttpResponse(HttpConnection connection, HttpStatus status, String mimeType, InputStream data) {
            this(connection, status, mimeType, -1, data, null);
        }

        public HttpResponse(HttpConnection connection, HttpStatus status, String mimeType, int contentLength, InputStream data) {
            this(connection, status, mimeType, contentLength, data, null);
        }

        private HttpResponse(HttpConnection connection, HttpStatus status, String mimeType, int contentLength, InputStream data, Map<String, String> header) {
            this.connection = connection;
            this.status = status;
            this.dataStream = data;
            // A caller-supplied map is used as is, so the entries added below also appear in the
            // caller's map.
            this.header = header;
            if (this.header == null ) {
                this.header = new HashMap<String, String>();
            }
            if (mimeType != null) {
                this.header.put("Content-Type", mimeType);
            }

            // -1 means unknown length, so no Content-Length header is written.
            if (contentLength > -1) {
                this.header.put("Content-Length", String.valueOf(contentLength));
            }

            // Adds "Connection: keep-alive" only when the caller has not set Connection.
            if (!this.header.containsKey("Connection")) {
                this.header.put("Connection", "keep-alive");
            }
        }

        public Map<String, String> getHeader() { return header; }

        protected void send(OutputStream output) {

            try {
                final PrintWriter p = new PrintWriter(output);

                p.print("HTTP/1.1 ");
                p.print(status.getDescription());
                // The status line ends with a space before CRLF, for example "HTTP/1.1 200 OK
                // \r\n".
                p.print(" \r\n");

                // Headers come out in the map's iteration order, which for the default HashMap is
                // unspecified.
                for (Map.Entry<String, String> header : header.entrySet()) {
                    p.print(header.getKey());
                    p.print(": ");
                    p.print(header.getValue());
                    p.print("\r\n");
                }
                p.print("\r\n");
                // Flushes the writer's buffered header text before body bytes go straight to
                // output, so the body cannot overtake the header.
                p.flush();

                if (dataStream != null) {

                    final byte[] data = new byte[8192];
                    int s;

                    // Copies until read returns 0 or -1, then closes the body stream; the output
                    // itself is left open for the caller.
                    while ((s = dataStream.read(data)) > 0) {
                        output.write(data, 0, s);
                    }
                }
                output.flush();
                close(dataStream);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static class LoggingInputStream extends InputStream {

        private final InputStream delegate;

        public LoggingInputStream(InputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void close() throws IOException { delegate.close(); }

        @Override
        public long skip(long n) throws IOException { return delegate.skip(n); }

        @Override
        public int available() throws IOException { return delegate.available(); }

        @Override
        public void mark(int readLimit) { delegate.mark(readLimit); }

        @Override
        public boolean markSupported() { return delegate.markSupported(); }

        @Override
        public void reset() throws IOException { delegate.reset(); }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = delegate.read(b, off, len);
            // When count is -1 the range is empty, so nothing is logged at end of stream.
            log(b, off, off + count);
            return count;
        }

        @Override
        public int read() throws IOException {
            int x = delegate.read();
            // At end of stream, -1 cast to char is logged as 65535.
            log((char)x);
            return x;
        }
    }

}
