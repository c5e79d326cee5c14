/*
 * Producer interface for progress start, increment and end, all no-ops by default. The overloads
 * without a bus argument pass source(), which is null unless overridden, and start_progress() uses
 * -1, -1 for an unknown range.
 */
package fad.swingXt.event;

public interface Progress_event_bus extends Event_bus {
    public default void start_progress(){
        start_progress(-1, -1);
    };

    public default Progress_event_bus source(){
        return null;
    }

    default public void start_progress(int minimum, int maximum, Progress_event_bus progress_event_bus){};

    default public void start_progress(int minimum, int maximum){
        start_progress(minimum, maximum, source());
    }
    public default void increment_progress(int progress){};
    public default void increment_progress(){
        increment_progress(1);
    }
    public default void end_progress(){
        end_progress(source());
    }
    public default void end_progress(Progress_event_bus progress_event_bus){}

    /**
     * Every method keeps its default, so calls on this instance do nothing.
     */
    public Progress_event_bus EMPTY_PROGRESS_EVENT_BUS = new Progress_event_bus() {};
}
