package fad.collection.event;

import java.util.EventObject;

/**
 * Base class of the events fired by
 * <code>ObservableX</code> classes.
 */
public class ModificationEvent extends EventObject {
    /**
     * Creates a new
     * <code>ModificationEvent</code>.
     *
     * @param   source   The source of the event
     */
    public ModificationEvent (Object source) {
        // The source is the observed collection or map. EventObject throws
        // IllegalArgumentException for a null source.
        super (source);
    }
}
