package fad.collection.event;

import java.util.Map;

/**
 * This event class handles modifications applied to
 * <code>Map</code> objects.
 *
 */
public class ModificationMapEvent extends ModificationEvent {
    /**
     * The {@link ObservableMap} which produced this event.
     */
    protected final ObservableMap obsMap;

    /**
     * The event source, which fired this event.
     */
    protected final ModificationMapHandler handler;

    /**
     * The typ of the occured change. It can be one of the values defined in
     * {@link ModificationMapEventType}.
     */
    protected final int type;

    /**
     * It can contain the index of the element that have been removed, or which
     * is added.
     */
    protected final int index;

    /**
     * For post events from the handler's put/add/remove methods, this is the size cached at the
     * latest pre event, not the current size.
     */
    protected final int preSize;

    /**
     * The key which was added, set, or removed.
     */
    protected final Object key;

    /**
     * The value belonging to the changed key.
     */
    protected final Object value;

    /**
     * This field will contain the repetition factor of the change.
     */
    protected final int repeat;

    /**
     * Contains the previous value of the change, if any.
     */
    protected final Object previous;

    /**
     * Creates a new <code>ModificationMapEvent</code>.
     *
     * @param   obsMap     The {@link ObservableMap} which wrapps the
     *                  <code>Map</code> to observe.
     * @param   handler    The {@link ModificationMapHandler} which fired this event.
     * @param   type    Which operation was performed on
     *                  <code>obsMap</code>.
     */
    public ModificationMapEvent (ObservableMap obsMap,
            ModificationMapHandler handler, int type,
            int preSize, int index, Object key, Object value, int repeat,
            Object previous) {

        // A null map is rejected here by EventObject.
        super (obsMap);
        this.obsMap      = obsMap;
        this.handler     = handler;
        this.type        = type;
        // Parameter order puts preSize before index, while fields are assigned index first.
        this.index       = index;
        this.preSize     = preSize;
        this.key         = key;
        this.value       = value;
        this.repeat      = repeat;
        this.previous    = previous;
    }

    /**
     * Returns the index of the change.
     *
     * @return  The index of the change.
     */
    public int getIndex () {
        // Pre events always report -1. Post events carry the index the caller passed.
        return this.index;
    }

    /**
     * Returns the
     * <code>ObservableMap</code>, which was modified.
     *
     * @return  The <code>ObservableMap</code>, which was modified.
     */
    public ObservableMap getObservedMap () {
        return this.obsMap;
    }

    /**
     * Returns the <code>Map</code>, which was modified.
     *
     * @return  The <code>Map</code>, which was modified.
     */
    public Map getBaseMap () {
        // Resolved through the handler, which asks the observed map for its backing map at call
        // time.
        return handler.getBaseMap ();
    }

    /**
     * Returns the
     * <code>ModificationMapHandler</code>.
     *
     * @return The <code>ModificationMapHandler</code>
     */
    public ModificationMapHandler getHandler () {
        return handler;
    }

    /**
     * Returns the type of the event.
     *
     * @return  The type of the change which occured.
     */
    public int getType () {
        return type;
    }

    /**
     * Returns the key which was changed.
     *
     * @return  The changed key, if any.
     */
    public Object getChangedKey () {
        return key;
    }

    public Object getChangedValue () {
        return value;
    }

    public int getChangeRepeat () {
        // Every shown handler method passes 1.
        return repeat;
    }

    /**
     * Returns the previous value of the change.
     *
     * @return  The old item, or
     *          <code>null</code>, if the event type doesn't fit
     */
    public Object getPrevious () {
        // Every shown handler method passes null here.
        return previous;
    }

    public int getPreSize () {
        return preSize;
    }

    /**
     * This method prints out a plain text description of the
     * <code>type</code> variable.
     *
     * @return  The <code>String</code> representation of this
     *          <code>ModificationMapEvent</code>
     */
    @Override
    public String toString () {
        StringBuffer text = new StringBuffer (64);

        text.append ("ModificationEvent["); //$NON-NLS-1$
        text.append ("type=");  //$NON-NLS-1$
        text.append (ModificationMapEventType.toString (type));
        text.append (']');
        return text.toString ();
    }
}
