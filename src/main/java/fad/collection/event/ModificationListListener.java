package fad.collection.event;

/**
 * Receives list events only. The handler calls pre before the change and post after it, each with
 * a freshly built event.
 */
public interface ModificationListListener extends ModificationListener {
    /**
     * This method is called each time a modification occurres, which is performed
     * 
     * @param   ev  The event provided by the
     *              <code>ModificationListHandler</code>
     */
    public void preModificationOccurred(ModificationListEvent ev);

    /**
     * This method is called each time a modification occurres, which is performed
     * 
     * @param   ev  The event provided by the
     *              <code>ModificationListHandler</code>
     */
    public void postModificationOccurred(ModificationListEvent ev);
}
