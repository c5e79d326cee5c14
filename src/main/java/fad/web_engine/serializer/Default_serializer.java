/*
 * Last link of the chain: accepts every item and writes its toString() text as UTF-8 bytes, with
 * no next link to fall back to.
 */
package fad.web_engine.serializer;

import java.io.IOException;
import java.io.OutputStream;

public class Default_serializer extends Serializer_base {

    public Default_serializer() {
    }

    @Override
    protected boolean is_serializable(Object item) {
        return true;
    }

    @Override
    protected void serialize_impl(final Object item, final OutputStream os) throws IOException {
        String s = item.toString();
        os.write(s.getBytes("utf-8"));
    }
}
