package fad.collection.event;

/**
 * Receives map events only: pre before the change, post after it.
 */
public interface ModificationMapListener extends ModificationListener {

    /**
     * This method is called each time a modification occurres, which is
     * performed.
     *
     * @param ev The event provided by the
     *      <code>ModificationMapHandler</code>
     */
    public void preModificationOccurred (ModificationMapEvent ev);

    public void postModificationOccurred (ModificationMapEvent ev);
}
