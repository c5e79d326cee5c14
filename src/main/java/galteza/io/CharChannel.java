/*
 * Copies every character from a Readable into an Appendable through one fixed-size CharBuffer,
 * returning the count of characters appended. The string helpers run that copy into a fresh
 * StringBuilder. Neither the copy nor the helpers close the source or the target.
 */
package galteza.io;

import java.io.IOException;
import java.nio.CharBuffer;

import galteza.core.Assert;

abstract class CharChannel {

        public static final int BUF_SIZE = 2 * 1024;

        protected CharChannel() {
        }

        protected final long copy(Readable from, Appendable to) throws IOException {
                Assert.notNull(from);
                Assert.notNull(to);
                long total = 0;
                CharBuffer buf = CharBuffer.allocate(BUF_SIZE);
                while (from.read(buf) != -1) {
                        // flip limits the buffer to the characters just read, so append sees only
                        // those; clear then readies it for the next read.
                        buf.flip();
                        to.append(buf);
                        total += buf.remaining();
                        buf.clear();
                }
                return total;
        }

        protected final StringBuilder toStringBuilder(Readable r) throws IOException {
                StringBuilder buffer = new StringBuilder();
                copy(r, buffer);
                return buffer;
        }

        /**
         * Reads all characters from a {@link Readable} and returns a {@link String}
         * containing the contents.
         */
        protected final String toString(Readable r) throws IOException {
                return toStringBuilder(r).toString();
        }
}
