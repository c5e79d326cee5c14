/*
 * Callback for file system changes, given the changed file and an EventType.
 */
package fad.util;

import java.io.File;

public interface FileListener
{
    public static enum EventType { CREATED, MODIFIED, DELETED }
    
    void onFileChanged(File f, EventType event_type);
}
