/*
 * Names the kinds of list modification events as int constants, each a distinct single bit, so
 * several kinds can be combined into one mask and tested with a bitwise and. The toString helper
 * maps one constant back to its name for logging and messages.
 */
package fad.collection.event;

/**
 * The types of <code>ModificationListEvent</code>s, one bit each, as the
 * <code>ModificationListHandler</code> fires them.
 */
public class ModificationListEventType {
    /**
     * Add kinds use bits 0 to 5, so ADD is 1 and ADD_ALL_INDEXED is 32; bits 6 and 7 are not
     * assigned.
     */
    public final static int ADD = (1 << 0);
    public final static int ADD_INDEXED = (1 << 1);
    public final static int ADD_NCOPIES = (1 << 2);
    public final static int ADD_ITERATED = (1 << 3);
    public final static int ADD_ALL = (1 << 4);
    public final static int ADD_ALL_INDEXED = (1 << 5);
    /**
     * Remove kinds start at bit 8, so REMOVE is 256 and a mask of all add kinds (63) never
     * overlaps a remove kind.
     */
    public final static int REMOVE = (1 << 8);
    public final static int REMOVE_INDEXED = (1 << 9);
    public final static int REMOVE_NCOPIES = (1 << 10);
    /**
     * Bit 11 is skipped, so REMOVE_ITERATED is 4096, not 2048.
     */
    public final static int REMOVE_ITERATED = (1 << 12);
    public final static int REMOVE_ALL = (1 << 13);
    public final static int RETAIN_ALL = (1 << 14);
    public final static int CLEAR = (1 << 15);
    /**
     * Set kinds take bits 16 and 17 (65536 and 131072).
     */
    public final static int SET_INDEXED = (1 << 16);
    public final static int SET_ITERATED = (1 << 17);

    /**
     * The name of the type, such as "ADD_INDEXED"; an unknown number gives "UNKNOWN(n)".
     */
    public static String toString (int type) {
        // Only single constants match a case; a combined mask such as ADD | REMOVE (257) falls to
        // the default and gives "UNKNOWN(257)".
        switch (type) {
            case ADD: return "ADD";
            case ADD_INDEXED: return "ADD_INDEXED";
            case ADD_NCOPIES: return "ADD_NCOPIES";
            case ADD_ITERATED: return "ADD_ITERATED";
            case ADD_ALL: return "ADD_ALL";
            case ADD_ALL_INDEXED: return "ADD_ALL_INDEXED";
            case REMOVE: return "REMOVE";
            case REMOVE_INDEXED: return "REMOVE_INDEXED";
            case REMOVE_NCOPIES: return "REMOVE_NCOPIES";
            case REMOVE_ITERATED: return "REMOVE_ITERATED";
            case REMOVE_ALL: return "REMOVE_ALL";
            case RETAIN_ALL: return "RETAIN_ALL";
            case CLEAR: return "CLEAR";
            case SET_INDEXED: return "SET_INDEXED";
            case SET_ITERATED: return "SET_ITERATED";
            default: return "UNKNOWN(" + type + ")";
        }
    }
}
