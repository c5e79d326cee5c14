/*
 * Read side of a progress bus: listener registration plus the current minimum, maximum and value,
 * which Default_progress_event_bus reports as -1, -1 and 0 before any start.
 */
package fad.swingXt.event;

@Deprecated
public interface ProgressSource {
    public <L extends Progress_event_listener> void addProgressListener(L l);
    public <L extends Progress_event_listener> void removeProgressListener(L l);
    int currentMinimum();
    int currentMaximum();
    int currentProgressValue();
}
