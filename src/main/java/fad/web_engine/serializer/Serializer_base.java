/*
 * Base of a chain of responsibility: serialize asks each link in turn whether it accepts the item
 * and lets the first one that does write it.
 */
package fad.web_engine.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;

public abstract class Serializer_base {

    private final Optional<Serializer_base> next;


    protected Serializer_base() {
        next = Optional.empty();
    }

    protected Serializer_base(Serializer_base next) {
        // ofNullable lets a null next mark this link as the end of the chain.
        this.next = Optional.ofNullable(next);
    }

    public final boolean serialize(Object item, OutputStream os) throws IOException {

        if(is_serializable(item)) {
            serialize_impl(item, os);
            return true;
        }


        // An item that no link accepts runs off the end of the chain, and false comes back with
        // nothing written.
        if(next.isPresent())
            return next.get().serialize(item, os);

        return false;
    }

    protected abstract boolean is_serializable(Object item);



    protected abstract void serialize_impl(Object item, OutputStream os) throws IOException;

}
