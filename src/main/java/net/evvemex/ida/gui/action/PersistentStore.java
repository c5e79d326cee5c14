/*
 * An empty class with only a no-argument constructor, holding no state.
 */
package net.evvemex.ida.gui.action;

public class PersistentStore
{
    public PersistentStore ()
    {
    }
}
