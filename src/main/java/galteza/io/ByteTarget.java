package galteza.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Encapsulates the information, from which is made possible to get an
 * {@link OutputStream output stream}.
 */
public abstract class ByteTarget extends ByteChannel {

        protected ByteTarget() {
        }

        /**
         * Runs after a stream returned by openStream is closed. The default does nothing.
         */
        protected void onWriteFinished() throws IOException {
        }

        /**
         * Opens a new stream for writing this target or throws an error thrown by
         * creating the stream.
         *
         * @return new writable stream
         * @throws IOException if there is an I/O error
         */
        public OutputStream openStream() throws IOException {
                final OutputStream target = createStream();
                // The wrapper forwards everything to createStream's stream so that close can also
                // run onWriteFinished.
                return new OutputStream() {

                        @Override
                        public void write(int b) throws IOException {
                                target.write(b);
                        }

                        @Override
                        public void write(byte b[]) throws IOException {
                                target.write(b);
                        }

                        @Override
                        public void write(byte b[], int off, int len) throws IOException {
                                target.write(b, off, len);
                        }

                        @Override
                        public void flush() throws IOException {
                                target.flush();
                        }

                        @Override
                        public void close() throws IOException {
                                // The target is closed before the hook runs, so the hook sees the
                                // finished data. If close throws, the hook is skipped.
                                target.close();
                                onWriteFinished();
                        }
                };
        }

        /**
         * Raw stream supplied by subclasses; callers go through openStream to get the hook.
         */
        public abstract OutputStream createStream() throws IOException;

        /**
         * Closes the stream from within try-with-resources
         *
         * @param from a byte source that feeds the copy
         * @return the number of bytes copied
         * @throws IOException if there is an I/O error
         */
        public long writeFrom(ByteSource from) throws IOException {
                // The input is closed here and the output by writeFrom(InputStream).
                try (InputStream in = from.openStream()) {
                        return writeFrom(in);
                }
        }

        /**
         * Closes the stream from within try-with-resources
         *
         * @param from an input stream that feed the copy
         * @return the number of bytes copied
         * @throws IOException if there is an I/O error
         */
        public long writeFrom(InputStream from) throws IOException {
                // Only the output is closed; the caller keeps ownership of from.
                try (OutputStream out = openStream()) {
                        return copy(from, out);
                }
        }

        /**
         * Creates a {@link ByteTarget} that can access a non-existent file.
         *
         * @param file new file, must not be null
         * @return new byte target
         */
        public static ByteTarget of(final File file) {
                return new FileByteTarget(file);
        }

        /**
         * Creates a {@link ByteTarget} that can access a non-existent file.
         */
        public static class FileByteTarget extends ByteTarget {

                final File file;

                FileByteTarget(final File file) {
                        this.file = file;
                }

                @Override
                public OutputStream createStream() throws IOException {
                        // FileOutputStream creates the file or truncates an existing one. The
                        // parent directory must already exist.
                        return new FileOutputStream(file);
                }

        }

        public static class ByteArrayTarget extends ByteTarget {

                private ByteArrayOutputStream outputStream;

                @Override
                public OutputStream createStream() throws IOException {
                        // Each call replaces the buffer, so toByteArray reflects only the most
                        // recently opened stream.
                        return outputStream = new ByteArrayOutputStream();
                }

                public byte[] toByteArray() {
                        // Returns null until a stream has been opened.
                        return outputStream != null ? outputStream.toByteArray() : null;
                }
        }

        /**
         * Represents this target as a {@link CharTarget}.
         *
         * @param charset in which bytes will be converted
         * @return a regarding character target
         */
        public CharTarget asCharTarget(final Charset charset) {
                return new AsCharTarget(charset);
        }

        /**
         * Makes this byte target writable like {@link CharTarget} by encoding characters
         * with a charset.
         */
        private final class AsCharTarget extends CharTarget {

                final Charset charset;

                AsCharTarget(Charset charset) {
                        this.charset = charset;
                }

                @Override
                public Writer openStream() throws IOException {
                        // Wrapping ByteTarget.this.openStream means closing this Writer runs the
                        // enclosing target's hook.
                        return new OutputStreamWriter(ByteTarget.this.openStream(), charset);
                }

                @Override
                public Charset getCharset() {
                        return charset;
                }

                @Override
                protected void onWriteFinished() throws IOException {
                        // The enclosing target's hook runs first, then CharTarget's own hook.
                        ByteTarget.this.onWriteFinished();
                        super.onWriteFinished();
                }
        }
}
