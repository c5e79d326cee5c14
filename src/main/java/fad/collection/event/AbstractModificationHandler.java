package fad.collection.event;

import fusion.event.WeakEventListenerList;

import java.util.Set;

/**
 * Shared listener storage for the list and map handlers. Subclasses iterate listeners and call
 * only those implementing their own listener sub-interface.
 */
public class AbstractModificationHandler {
    /**
     * A list containing all listeners that have registered themselves for
     * receiving notifications about modifications to the assoicated objects.
     */
    protected WeakEventListenerList<ModificationListener> listeners = new WeakEventListenerList<>();

    /**
     * Adds the specified listener to this handler.
     *
     * @param   listener    The listener to add
     */
    public void addModificationListener (ModificationListener listener) {
        listeners.add (listener);
    }

    /**
     * Removes the specified listener from this handler.
     *
     * @param   listener    The listener to remove
     */
    public void removeModificationListener (ModificationListener listener) {
        listeners.remove (listener);
    }

    public Set<ModificationListener> getListeners(){
        return listeners.getListeners();
    }    
}
