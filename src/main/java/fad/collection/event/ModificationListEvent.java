package fad.collection.event;

import java.util.Collection;

/**
 * This event class handles modifications applied to
 * <code>List</code> objects.
 *
 */
public class ModificationListEvent extends ModificationEvent {
    /**
     * The {@link ObservableCollection} which produced this event.
     */
    protected final ObservableCollection  collection;

    /**
     * The {@link ModificationListHandler} which fired this event.
     */
    protected final ModificationListHandler handler;

    /**
     * The type of the occured change. It can be one of the values defined in
     * {@link ModificationListEventType}.
     */
    protected final int type;
    /**
     * It can contain the index of the element that have been removed, or which
     * is added or the index from which added elements with an
     * <code>addAll</code>-method starts.
     */
    protected final int index;

    /**
     * It can contain the collections, which were passed as an argument to
     * <code>addAll(Collection)</code> or <code>addAll(int,Collection)</code>.
     * In this case this set contains only the added items. <p> If this set
     * doesn't contain a <code>Collection</code> and <code>type</code> is not
     * <code>ADD_NCOPIES</code>, it represents the single object which is
     * added, set, or removed.
     */
    protected final Object object;

    /**
     * Size of the observed collection when the handler built the event. For post events that is
     * the size after the change.
     */
    protected final int preSize;

    /**
     * This field will contain the repetition factor of <code>item</code>,
     * if an <code>ADD_NCOPIES</code> occured.
     */
    protected final int repeat;

    /**
     * Contains the previous value of an
     * <code>itemSet</code>, that currently also is passed to
     * <code>object</code>.
     */
    protected final Object previous;

    /**
     * Creates a new <code>ModificationListEvent</code>. This event class
     * represents an event caused by an operation of a
     * <code>ObservableCollection</code> object. Such an operation can be
     * <code>add</code>, <code>set</code>,... <p> The event handles objects
     * of type <code>List</code> and <code>Collection</code>.
     *
     * @param   collection          The
     * 				<code>ObservableCollection</code> which wrapps the
     *                          <code>List</code> to observe.
     * @param   handler             The
     * 				<code>ModificationListHandler</code> which fired this
     * 				event.
     * @param   type                Which operation was performed on
     * 				<code>eObservedCollection</code>. It can be an
     * 				<code>index</code>, <code>set</code>,...
     */
    public ModificationListEvent (ObservableCollection collection,
            ModificationListHandler handler,
            int type, int preSize, int index,
            Object object, int repeat, Object previous) {
        // A null collection is rejected here by EventObject.
        super (collection);
        this.collection   = collection;
        this.handler = handler;
        this.type   = type;
        this.preSize      = preSize;
        this.index      = index;
        // Parameter order is type, preSize, index, object, repeat, previous.
        this.object      = object;
        this.repeat      = repeat;
        this.previous   = previous;
    }

    /**
     * Returns the
     * <code>ObservableCollection</code>, which was modified.
     *
     * @return  The <code>ObservableCollection</code>, which was modified.
     */
    public ObservableCollection getObservedCollection () {
        return collection;
    }
    /**
     * Returns the underlying <code>Collection</code> known to the handler.
     *
     * @return  The underlying <code>Collection</code>.
     */
    public Collection getBaseCollection () {
        // Read from the handler on every call, not captured when the event is built.
        return handler.getBaseCollection ();
    }

    /**
     * Returns the
     * <code>ModificationListHandler</code>.
     *
     * @return The <code>ModificationListHandler</code>
     */
    public ModificationListHandler getHandler () {
        return handler;
    }

    /**
     * Returns the type of the event. This type is one of the types specified in
     * <code>ModificationListEventType</code>. For further imformations of
     * <code>getChangeXYX</code> for each type, please look at those
     * types.
     *
     * @return  The type of the change which occured.
     */
    public int getType () {
        return type;
    }

    /**
     * Returns the index which is provided by the
     * <code>ModificationListEvent</code>, if the type is
     * <code>ADD_INDEXED</code> or
     * <code>REMOVE_INDEXED</code>. Can be a misc. value, if other kind of
     * event was fired.
     *
     * @return  The index
     */
    public int getChangeIndex () {
        // The handler passes -1 for every type without an index, e.g. add, addAll, clear and
        // remove.
        return index;
    }

    /**
     * This method returns as
     * <code>Object</code> whatever Object type is returned by the underlying
     * <code>Collection</code>. <p> In case, that an instance of
     * <code>Collection</code> was returned by the <code>Collection</code>,
     * this function returns the items which were added to the list. In all
     * other cases, it is only the single item.
     *
     * @return  The added item(s), if any.
     */
    public Object getChangeObject () {
        return object;
    }

    /**
     * num for the N-copies add and remove events; every other handler call passes 1.
     */
    public int getChangeRepeat () {
        return repeat;
    }

    /**
     * Returns the previous value of an item, if an
     * <code>itemSet</code> occured.
     *
     * @return  The old item, or
     * 		<code>null</code>, if the event type doesn't fit
     */
    public Object getPrevious () {
        // Remove events carry the removed object only on success. Indexed remove and iterated set
        // put the element here, and indexed set puts the old value here.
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
     * <code>ModificationListEvent</code>
     */
    public String toString () {
        StringBuffer text = new StringBuffer (64);

        text.append ("ModificationEvent["); //$NON-NLS-1$
        text.append ("type=");  //$NON-NLS-1$
        text.append (ModificationListEventType.toString (type));
        text.append (']');
        return text.toString ();
    }
}
