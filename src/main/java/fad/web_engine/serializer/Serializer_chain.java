package fad.web_engine.serializer;

import java.io.IOException;
import java.io.OutputStream;

public class Serializer_chain {

    private final Serializer_base root;

    public Serializer_chain() {

        // Built back to front, so lookup order is bytes, input stream, XML element, then the
        // catch-all default, which must come last.
        Default_serializer ds = new Default_serializer();
        Xml_kit_serializer xks = new Xml_kit_serializer(ds);
        Input_stream_serializer iss = new Input_stream_serializer(xks);
        this.root = new Bytes_serializer(iss);

    }


    public boolean serialize(Object item, OutputStream os) throws IOException {
        return root.serialize(item, os);
    }
}
