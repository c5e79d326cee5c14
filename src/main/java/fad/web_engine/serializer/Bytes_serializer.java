/*
 * Writes raw binary items, byte arrays or ByteBuffers, straight to the output stream as one link
 * of the serializer chain; any other item passes to the next link.
 */
package fad.web_engine.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Bytes_serializer extends Serializer_base  {

    public Bytes_serializer(Serializer_base next) {
        super(next);
    }

    @Override
    protected boolean is_serializable(Object item)  {
        return (item instanceof byte[] || item instanceof ByteBuffer);
    }

    @Override
    protected void serialize_impl(final Object item, final OutputStream os) throws IOException {
        // A ByteBuffer contributes the bytes between its position and limit.
        byte[] bytes = item instanceof byte[] ? (byte[])item : remaining_bytes((ByteBuffer)item);
        os.write(bytes);
    }

    private static byte[] remaining_bytes(ByteBuffer buffer) {
        // Reading through a duplicate leaves the caller's buffer position untouched, so the same
        // buffer can be written again; e.g. position 2 and limit 10 give 8 bytes.
        ByteBuffer view = buffer.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return bytes;
    }
}
