package fad.collection.event;

/**
 * Defines all possible types for
 * <code>ModificationMapEvent</code>. Can be used to parse for which
 * kind of operation the event has been fired.
 *
 */
public class ModificationMapEventType {
    /**
     * In case the event has been produced by calling
     * <code>put (Object,Object)</code>, this type has to be checked.
     */
    public final static int PUT         = (1 << 0);

    /**
     * In case the event has been produced by calling
     * <code>add (int,Object)</code>, this type has to be checked.
     */
    public final static int ADD_INDEXED = (1 << 1);

    /**
     * In case the event has been produced by calling
     * <code>remove (Object)</code>, this type has to be checked.
     */
    public final static int REMOVE         = (1 <<  8);

    /**
     * The name of the type, such as "PUT"; an unknown number gives "UNKNOWN(n)".
     */
    public static String toString (int type) {
        switch (type) {
            case PUT: return "PUT";
            case ADD_INDEXED: return "ADD_INDEXED";
            case REMOVE: return "REMOVE";
            default: return "UNKNOWN(" + type + ")";
        }
    }
}
