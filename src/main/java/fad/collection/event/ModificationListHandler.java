/*
 * Sends list-modification events to the registered listeners as pre/post pairs, one pair per list
 * operation. Each preX method builds a ModificationListEvent, records the observed collection's
 * size in preSize and notifies every ModificationListListener before the change; the matching
 * postX method builds a second event carrying that same recorded size after the change. A post
 * call therefore must follow its own pre call, since a second pre call in between overwrites
 * preSize. Post events are sent only when the flag computed by the postX method is true, while pre
 * events are always sent.
 */
package fad.collection.event;

import java.util.Collection;

/**
 * A handler class for the <code>ModificationListEvent</code>s. It stores a
 * pointer to the <code>ObservableCollection</code> obiject, which is observed.
 *
 */
@SuppressWarnings({"rawtypes"})
public class ModificationListHandler extends AbstractModificationHandler {
    // Must be non-null: size and getCollection are read from it.
    private ObservableCollection obsCollection  = null;
    private Collection baseCollection    = null;
    // Size of the observed collection at the most recent pre event, shared between each pre call
    // and the post call that follows it.
    private int preSize                  = 0;
    /**
     * Creates a new instance of
     * <code>ModificationListHandler</code>. The passed
     * <code>ObservableCollection</code> must not be <code>null</code>.
     */
    protected ModificationListHandler (ObservableCollection obsCollection) {
        this.obsCollection   = obsCollection;
    }

    /**
     * Returns the
     * <code>ObservableCollection</code>, which was modified.
     *
     * @return  The <code>ObservableCollection</code>, which was modified.
     */
    public ObservableCollection getObservedCollection () {
        return obsCollection;
    }

    /**
     * Returns the <code>Collection</code>, which was modified.
     *
     * @return  The <code>Colleciton</code>, which was modified.
     */
    protected Collection getBaseCollection () {
        // Reads the collection from the observed wrapper each time, not from the baseCollection
        // field.
        return obsCollection.getCollection ();
    }

    // The returned flag is whatever firePreEvent gives back, which is true once the listeners are
    // notified.
    protected boolean preEvent (int type,
            int index, Object object, int num, Object previous,
            ObservableCollection collection) {
        return firePreEvent (type, index, object, num, previous, collection);
    }

    // Size is the one recorded by the matching pre event. collection is not used. Listeners that do not implement
    // ModificationListListener are skipped.
    protected void firePostEvent (int type,
            int index, Object object, int num, Object previous,
            ObservableCollection collection) {
        // Read from the field, not the collection: by now the collection has changed, so an add to
        // a 3-element list reports preSize 3 in both events.
        int presize = preSize;
        ModificationListEvent event   = new ModificationListEvent (getObservedCollection (),
                                             this, type, presize, index, object,
                                             num, previous);
        for(ModificationListener listener: listeners){
            if (listener instanceof ModificationListListener){
                	((ModificationListListener) listener).
						postModificationOccurred (event);
            }            
        }
    }

    protected boolean firePreEvent (int type,
            int index, Object object, int num, Object previous,
            ObservableCollection collection) {
        // Taken before any listener runs so it is the size before the change, and stored for the
        // post event that follows.
        int presize = getObservedCollection ().size ();
        preSize = presize;
        ModificationListEvent event   = new ModificationListEvent (getObservedCollection (),
                                             this, type, presize, index, object,
                                             num, previous);
        for(ModificationListener listener: listeners){
            if (listener instanceof ModificationListListener){
                	((ModificationListListener)listener).
								preModificationOccurred (event);
            }
        }
        
        
        // No listener can veto: the result is true whenever the loop finishes.
        return true;
    }

    protected void postEvent (boolean fire, int type,
            int index, Object object, int num, Object previous,
            ObservableCollection collection) {
        // When fire is false no event is built, and listeners see only the pre event of this pair.
        if (fire) {
            firePostEvent (type, index, object, num, previous, collection);
        }
    }


    public boolean preAdd (Object object) {
        // Type codes are the single-bit ModificationListEventType constants, one per
        // operation. A pre/post pair must use the same code so listeners can match them.
        return preEvent (ModificationListEventType.ADD,
                         -1, object, 1, null, null);
    }

    public void postAdd (Object object, boolean fire) {
        postEvent (fire, ModificationListEventType.ADD,
                   -1, object, 1, null, null);
    }

    // Index variants carry the position; the other add and remove methods pass -1 as index.
    public boolean preAddIndexed (int index, Object object) {
        return preEvent (ModificationListEventType.ADD_INDEXED,
                         index, object, 1, null, null);
    }
    // The post event fires unconditionally, unlike postAdd, which takes a fire flag.
    public void postAddIndexed (int index, Object object) {
        postEvent (true, ModificationListEventType.ADD_INDEXED,
                   index, object, 1, null, null);
    }

    // The whole collection is passed as object and num stays 1; listeners read the added items
    // from getChangeObject.
    protected boolean preAddAllIndexed (int index, Collection items) {
        return preEvent (ModificationListEventType.ADD_ALL_INDEXED,
                         index, items, 1, null, null);
    }

    // num is passed as repeat, and the NCOPIES pairs are the only ones where repeat is not 1.
    public boolean preAddNCopies (Object object, int num) {
        return preEvent (ModificationListEventType.ADD_NCOPIES,
                         -1, object, num, null, null);
    }

    public void postAddNCopies (Object obj, int num, boolean fire) {
        postEvent (fire, ModificationListEventType.ADD_NCOPIES,
                   -1, obj, num, null, null);
    }

    public boolean preAddIterated (int index, Object object) {
        return preEvent (ModificationListEventType.ADD_ITERATED,
                         index, object, 1, null, null);
    }

    public void postAddIterated (int index, Object object) {
        postEvent (true, ModificationListEventType.ADD_ITERATED,
                   index, object, 1, null, null);
    }


    public boolean preAddAll (Collection items) {
        return preEvent (ModificationListEventType.ADD_ALL,
                         -1, items, 1, null, null);
    }

    public void postAddAll (Collection items, boolean fire) {
        postEvent (fire, ModificationListEventType.ADD_ALL,
                   -1, items, 1, null, null);
    }

    public void postAddAllIndexed (int index, Collection items, boolean fire) {
        postEvent (fire, ModificationListEventType.ADD_ALL_INDEXED,
                   index, items, 1, null, null);
    }


    // CLEAR carries no object, so the pre event's preSize is the only count of dropped items in
    // either event.
    public boolean preClear () {
        return preEvent (ModificationListEventType.CLEAR,
                         -1, null, 1, null, null);
    }

    public void postClear () {
        postEvent (true, ModificationListEventType.CLEAR,
                   -1, null, 1, null, null);
    }

    public boolean preRemove (Object object) {
        return preEvent (ModificationListEventType.REMOVE,
                         -1, object, 1, null, null);
    }

    public void postRemove (Object object, boolean success) {
        // Fires only on success, so previous is then always object.
        postEvent (success, ModificationListEventType.REMOVE,
                   -1, object, 1, success ? object : null, null);
    }

    public boolean preRemoveIndexed (int index) {
        return preEvent (ModificationListEventType.REMOVE_INDEXED,
                         index, null, 1, null, null);
    }

    // The removed item arrives only as previous; the object field of this event is null.
    public void postRemoveIndexed (int index, Object previous) {
        postEvent (true, ModificationListEventType.REMOVE_INDEXED,
                   index, null, 1, previous, null);
    }

    public boolean preRemoveNCopies (Object object, int num) {
        return preEvent (ModificationListEventType.REMOVE_NCOPIES,
                         -1, object, num, null, null);
    }

    public void postRemoveNCopies (Object object, int num, boolean success) {
        postEvent (success, ModificationListEventType.REMOVE_NCOPIES,
                   -1, object, num, success ? object : null, null);
    }

    public boolean preRemoveAll (Collection items) {
        return preEvent (ModificationListEventType.REMOVE_ALL,
                         -1, items, 1, null, null);
    }

    // The success flag, not the items, decides whether listeners see the post event.
    public void postRemoveAll (Collection items, boolean success) {
        postEvent (success, ModificationListEventType.REMOVE_ALL,
                   -1, items, 1, null, null);
    }

    protected boolean preRetainAll (Collection items) {
        return preEvent (ModificationListEventType.RETAIN_ALL,
                         -1, items, 1, null, null);
    }

    protected void postRetainAll (Collection items, boolean success) {
        postEvent (success, ModificationListEventType.RETAIN_ALL,
                   -1, items, 1, null, null);
    }

    // obj is passed both as object and as previous, in the pre and post event alike.
    protected boolean preRemoveIterated (int index, Object obj) {
        return preEvent (ModificationListEventType.REMOVE_ITERATED,
                         index, obj, 1, obj, null);
    }

    protected void postRemoveIterated (int index, Object obj) {
        postEvent (true, ModificationListEventType.REMOVE_ITERATED,
                   index, obj, 1, obj, null);
    }

    protected boolean preSetIndexed (int index, Object object) {
        return preEvent (ModificationListEventType.SET_INDEXED,
                         index, object, 1, null, null);
    }

    protected void postSetIndexed (int index, Object object, Object previous) {
        // Reference comparison: setting the very same instance fires no post event, while an equal
        // but distinct instance does.
        postEvent (object != previous,
                   ModificationListEventType.SET_INDEXED,
                   index, object, 1, previous, null);
    }

    // Unlike preSetIndexed, the previous value is already known here and goes into the pre event
    // too.
    protected boolean preSetIterated (int index,
            Object object, Object previous) {
        return preEvent (ModificationListEventType.SET_ITERATED,
                         index, object, 1, previous, null);
    }

    protected void postSetIterated (int index,
            Object object, Object previous) {
        postEvent (object != previous,
                   ModificationListEventType.SET_ITERATED,
                   index, object, 1, previous, null);
    }
}
