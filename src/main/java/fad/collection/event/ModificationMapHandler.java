/*
 * Map counterpart of the list handler: pre methods record the observed map's size in preSize and
 * notify every ModificationMapListener, and post methods notify them again after the change. Post
 * calls go through postEvent to the firePostEvent overload that takes an ObservableCollection,
 * which reuses the stored preSize, so each post must follow its own pre. Unlike the list handler,
 * post events here are sent without a success flag.
 */
package fad.collection.event;

import java.util.Map;

/**
 * A handler class for the <code>ModificationMapEvent</code>s. It stores a
 * pointer to the <code>ObservableMap</code> obiject, which is observed.
 *
 */
@SuppressWarnings({"rawtypes"})
public class ModificationMapHandler extends AbstractModificationHandler {
    private ObservableMap obsMap = null;
    private Map baseMap = null;
    // Set by firePreEvent and read by the ObservableCollection overload of firePostEvent.
    private int preSize;

    public ModificationMapHandler (ObservableMap obsMap) {
        this.obsMap = obsMap;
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

    protected Map getBaseMap () {
        return obsMap.getMap ();
    }

    protected boolean preEvent (int type, Object key,
            int index, Object value, int num, Object previous,
            ObservableMap obsMap) {

        // index is dropped on the way, so pre events always report -1 as index, even from the
        // indexed preRemove.
        return firePreEvent (type, key, value, num, previous, obsMap);
    }

    protected void firePostEvent (int type, Object key, int index, Object value,
            int num, Object previous, ObservableMap obsMap) {

        int                          size;
        ModificationMapEvent               event;

        // This overload reads the current size instead of preSize; postEvent does not call it.
        size  = getObservedMap ().size ();
        event = new ModificationMapEvent (getObservedMap (), this, type, size,
                                          index, key, value, num, previous);

        for(ModificationListener listener : listeners){
            if(listener instanceof ModificationMapListener)
                	((ModificationMapListener) listener).
                			postModificationOccurred (event);
        }
    }

    protected boolean firePreEvent (int type, Object key, Object value,
            int num, Object previous, Map map) {

        ModificationMapEvent               event;

        // Size before the change, saved for the post event of the same operation.
        preSize = getObservedMap ().size ();
        event   = new ModificationMapEvent (getObservedMap (), this, type,
                                            preSize, -1, key, value, num,
                                            previous);

        for(ModificationListener l : listeners){
            	if(l instanceof ModificationMapListener)
                	((ModificationMapListener) l).
                				preModificationOccurred (event);
        }
        return true;
    }

    // Parameter order is type, index, key, whereas preEvent takes type, key, index.
    protected void postEvent (int type, int index, Object key, Object value,
            int num, Object previous, ObservableCollection coll) {

        firePostEvent (type, index, key, value, num, previous, coll);
    }

    protected void firePostEvent (int type, int index,
            Object key, Object value, int num, Object previous,
            ObservableCollection coll) {

        ModificationMapEvent event;

        // Built from getObservedMap; coll does not feed into the event.
        event = new ModificationMapEvent (getObservedMap (), this, type,
                                          preSize, index, key, value, num,
                                          previous);

        for(ModificationListener l : listeners){
            	if(l instanceof ModificationMapListener)
                	((ModificationMapListener) l).
                				postModificationOccurred (event);
        }
    }

    // key and value go into both events; repeat is 1 and previous is null for every map operation
    // here.
    protected boolean prePut (Object key, Object value) {
        return preEvent (ModificationMapEventType.PUT, key, -1, value, 1,
                         null, null);
    }

    protected void postPut (Object key, Object value) {
        postEvent (ModificationMapEventType.PUT, -1, key, value, 1, null, null);
    }

    // The pre result is discarded here and in both preRemove methods, since firePreEvent returns
    // true regardless.
    protected void preAddIndexed (Object key, Object value) {
        preEvent (ModificationMapEventType.ADD_INDEXED, key, -1, value, 1,
                  null, null);
    }

    protected void postAddIndexed (int index, Object key, Object value) {
        postEvent (ModificationMapEventType.ADD_INDEXED, index, key, value, 1,
                   null, null);
    }

    protected void preRemove (Object key) {
        preEvent (ModificationMapEventType.REMOVE, key, -1, null, 1, null,
                  null);
    }

    protected void postRemove (Object key, Object value) {
        postEvent (ModificationMapEventType.REMOVE, -1, key, value, 1, null,
                   null);
    }

    // The index reaches only the post event; see preEvent.
    protected void preRemove (Object key, int index) {
        preEvent (ModificationMapEventType.REMOVE, key, index, null, 1,
                  null, null);
    }

    protected void postRemove (Object key, int index, Object value) {
        postEvent (ModificationMapEventType.REMOVE, index, key, value, 1,
                   null, null);
    }
}
