/*
 * Empty marker type; the handlers notify only its list or map sub-interfaces.
 */
package fad.collection.event;

import java.util.EventListener;

public interface ModificationListener extends EventListener {
}
