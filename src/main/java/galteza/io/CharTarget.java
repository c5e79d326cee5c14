package galteza.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Encapsulates the information, from which is made possible to get a {@link Writer}.
 */
public abstract class CharTarget extends CharChannel {

    protected CharTarget() {
    }

    /**
     * Hook run when a write method finishes. The default does nothing.
     */
    protected void onWriteFinished() throws IOException {
    }

    public abstract Writer openStream() throws IOException;

    /**
     * Closes the stream from within try-with-resources
     *
     * @param charSequence characters to write
     * @throws IOException if there is an I/O error
     */
    public void write(final CharSequence charSequence) throws IOException {
        try (Writer out = openStream()) {
            out.append(charSequence);
            // The Writer is closed before the finally block runs, so onWriteFinished always sees a
            // closed stream, even after a failure.
            out.flush();
        } finally {
            onWriteFinished();
        }
    }

    /**
     * Closes the stream from within try-with-resources
     *
     * @param from data source as base of the write action
     * @return the number of characters being write
     * @throws IOException if there is an I/O error
     */
    public long writeFrom(CharSource from) throws IOException {
        try (Reader in = from.openStream()) {
            return writeFrom(in);
        } finally {
            // The hook runs even when the copy fails. writeFrom(Reader) on its own does not call
            // it.
            onWriteFinished();
        }
    }

    /**
     * Closes the stream from within try-with-resources
     *
     * @param in data source as base of the write action
     * @return the number of characters being write
     * @throws IOException if there is an I/O error
     */
    public long writeFrom(Reader in) throws IOException {
        // Closes the Writer but not in.
        try (Writer out = openStream()) {
            return copy(in, out);
        }
    }

    public abstract Charset getCharset();

}
