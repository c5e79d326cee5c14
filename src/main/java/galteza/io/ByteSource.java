package galteza.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Super type of objects whose bytes are readable.
 */
public abstract class ByteSource extends ByteChannel {

        protected ByteSource() {
        }

        /**
         * Opens a new stream for reading this source or throws an error thrown by
         * creating the stream.
         *
         * @return readable stream
         * @throws java.io.IOException if there is an I/O error
         */
        public abstract InputStream openStream() throws IOException;

        /**
         * Closes the stream from within try-with-resources
         *
         * @param to the destination target
         * @return the number of bytes copied
         */
        public long copyTo(ByteTarget to) throws IOException {
                // The output is closed by this try and the input by copyTo(OutputStream). For a
                // ByteTarget, closing runs onWriteFinished.
                try (OutputStream out = to.openStream()) {
                        return copyTo(out);
                }
        }

        /**
         * Closes the stream from within try-with-resources
         *
         * @param to any output stream
         * @return the number of bytes copied
         */
        public long copyTo(OutputStream to) throws IOException {
                // Only the input opened here is closed; the caller keeps ownership of to.
                try (InputStream in = openStream()) {
                        return copy(in, to);
                }
        }

        /**
         * Returns a new {@link ByteSource} that reads bytes from the given byte array. The
         * behaviour of changing byte array contents during a reading will be undefined
         *
         * @param b byte array from which given bytes will be read
         * @return a new byte source
         */
        public static final ByteSource of(byte[] b) {
                return new ByteArrayByteSource(b);
        }

        /**
         * Returns a new {@link ByteSource} that reads bytes from the part of the given byte
         * array bounded by start index inclusive and end index exclusive (similar to
         * {@link String#substring(int, int)}. The behaviour of changing byte array contents
         * during a reading will be undefined.
         *
         * @param b byte array from which given bytes will be read
         * @param startInclusive start index of the byte array to read from, inclusive
         * @param endExclusive end index of the byte array to read from, exclusive
         * @return a new byte source
         */
        public static final ByteSource of(byte[] b, int startInclusive, int endExclusive) {
                return new ByteArrayByteSource(b, startInclusive, endExclusive);
        }

        /**
         * {@link ByteSource} that reads bytes from a range of a byte array.
         * The behaviour of changing byte array contents during a reading will be
         * undefined
         */
        public static class ByteArrayByteSource extends ByteSource {

                final byte[] byteArray;
                final int beginInclusive;
                final int endExclusive;

                ByteArrayByteSource(final byte[] bytes) {
                        // A null array throws NullPointerException here.
                        this(bytes, 0, bytes.length);
                }

                ByteArrayByteSource(final byte[] bytes, final int beginInclusive,
                        final int endExclusive) {
                        // The array is stored, not copied, so later writes to it show up in later
                        // reads.
                        this.byteArray = bytes;
                        this.beginInclusive = beginInclusive;
                        this.endExclusive = endExclusive;
                }

                @Override
                public InputStream openStream() throws IOException {
                        // Each call returns a fresh stream at beginInclusive, so this source can
                        // be read repeatedly; the range 2..5 yields 3 bytes.
                        return new ByteArrayInputStream(byteArray, beginInclusive, endExclusive - beginInclusive);
                }
        }

        public static ByteSource of(Physical_file from) {
                return new FileByteSource(from);
        }

        /**
         * {@link ByteSource} for reading buffered content from a {@link Physical_file}.
         */
        public static class FileByteSource extends ByteSource {

                final Physical_file file;

                public FileByteSource(Physical_file file) {
                        this.file = file;
                }

                @Override
                public InputStream openStream() throws IOException {
                        // A new file stream is opened on every call; a missing file throws
                        // FileNotFoundException here.
                        return new BufferedInputStream(new FileInputStream(file.to_file()));
                }
        }

        /**
         * Creates a new byte source from the given {@link InputStream input stream}.
         * Every call of {@link #openStream()} returns this same stream.
         *
         * @param from input stream
         * @return new byte source
         */
        public static ByteSource of(final InputStream from) {
                return new InputStreamByteSource(from);
        }

        public static class InputStreamByteSource extends ByteSource {

                final InputStream stream;

                public InputStreamByteSource(InputStream stream) {
                        this.stream = stream;
                }

                @Override
                public InputStream openStream() throws IOException {
                        // Every call returns the same stream. copyTo and read close it after use,
                        // so only the first consumer reads its data.
                        return stream;
                }
        }

        /**
         * Same as of(URL).
         */
        public static ByteSource byte_source_of(URL url) {
                return of(url);
        }

        public static ByteSource of(URL url) {
                return new UrlByteSource(url);
        }

        public static class UrlByteSource extends ByteSource {

                final URL url;

                public UrlByteSource(URL url) {
                        this.url = url;
                }

                @Override
                public InputStream openStream() throws IOException {
                        // Each call opens a new connection through URL.openStream.
                        return url.openStream();
                }
        }

        public CharSource asCharSource(Charset charset) {
                return new AsCharSource(charset);
        }

        /**
         * Makes this byte source readable like {@link CharSource} by decoding its bytes
         * with a charset.
         */
        public final class AsCharSource extends CharSource {

                final Charset charset;

                AsCharSource(Charset charset) {
                        this.charset = charset;
                }

                @Override
                public Reader openStream() throws IOException {
                        // ByteSource.this is the enclosing source. Each Reader wraps a fresh byte
                        // stream and closes it when the Reader is closed.
                        return new InputStreamReader(ByteSource.this.openStream(), charset);
                }
        }

}
