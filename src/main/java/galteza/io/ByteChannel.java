package galteza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class ByteChannel {

    /**
     * Number of bytes moved per read in copy.
     */
    static final int BUF_SIZE = 4192;

    protected ByteChannel() {
    }

    /**
     * Copies all bytes to the given destination stream. Does not close any streams.
     *
     * @param to the destination stream
     * @return the number of bytes copied
     */
    protected final long copy(InputStream from, OutputStream to)
        throws IOException {
        long total = 0;
        byte[] buf = new byte[BUF_SIZE];
        int r;
        // read returns -1 only at end of stream. Neither stream is closed here.
        while ((r = from.read(buf)) != -1) {
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

}
