/*
 * Copies an InputStream item's contents to the output and closes the source afterwards, so a given
 * stream can be written only once.
 */
package fad.web_engine.serializer;

import fad.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Input_stream_serializer extends Serializer_base {

    public Input_stream_serializer(Serializer_base next) {
        super(next);
    }

    @Override
    protected boolean is_serializable(Object item)  {
        return (item instanceof InputStream);
    }

    @Override
    protected void serialize_impl(final Object item, final OutputStream os) throws IOException {
        // try-with-resources closes the item even when the copy throws.
        try(final InputStream is = (InputStream) item) {
            Streams.copy(is, os);
        }
    }
}
