package galteza.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Super type of character read objects that are character readable.
 */
public abstract class CharSource extends CharChannel {

    protected CharSource() {
    }

    public abstract Reader openStream() throws IOException;

    /**
     * Closes the stream from within try-with-resources
     *
     * @return string representation
     * @throws IOException if there is an I/O error
     */
    public String read() throws IOException {
        // Each call opens a new Reader and closes it after reading everything.
        try (Reader in = openStream()) {
            return toString(in);
        }
    }

    /**
     * Closes the stream from within try-with-resources
     *
     * @param to writable regarding character target
     * @return the number of characters being read
     * @throws IOException if there is an I/O error
     */
    public long copyTo(CharTarget to) throws IOException {
        // Closing the Writer runs the target's completion handling.
        try (Writer out = to.openStream()) {
            return copyTo(out);
        }
    }

    /**
     * Closes the stream from within try-with-resources
     *
     * @return the number of characters being read
     * @throws IOException if there is an I/O error
     */
    public long copyTo(Appendable appendable) throws IOException {
        // Only the Reader is closed; the caller keeps ownership of appendable.
        try (Reader in = openStream()) {
            return copy(in, appendable);
        }
    }

}
