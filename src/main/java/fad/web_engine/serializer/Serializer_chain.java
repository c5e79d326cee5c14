/*
 * Wires the fixed serializer order (bytes, input stream, XML element, then the catch-all default)
 * and hands every item to its head.
 */
package fad.web_engine.serializer;

import java.io.IOException;
import java.io.OutputStream;

public class Serializer_chain {

    private final Serializer_base root;

    public Serializer_chain() {

        Default_serializer default_serializer = new Default_serializer();
        Xml_kit_serializer xml_kit_serializer = new Xml_kit_serializer(default_serializer);
        Input_stream_serializer input_stream_serializer = new Input_stream_serializer(xml_kit_serializer);
        this.root = new Bytes_serializer(input_stream_serializer);

    }


    /**
     * The default link at the tail accepts everything, so this returns true for every item unless
     * a link throws.
     */
    public boolean serialize(Object item, OutputStream os) throws IOException {
        return root.serialize(item, os);
    }
}
