/*
 * Callbacks for progress events, one for each Default_progress_event_bus fire method: start,
 * interval change, increment, set and end, plus on_progress_extent for fireProgressExtended.
 * on_stop_progress is not fired by that bus. All defaults do nothing.
 */
package fad.swingXt.event;

public interface Progress_event_listener extends Task_event_listener{
    default public void on_start_progress(Progress_event_object e) {};
    default public void on_progress_interval(Progress_event_object e) {};
    default public void on_progress_increment(Progress_event_object e) {};
    default public void on_progress_set(Progress_event_object e) {};
    default public void on_progress_end(Progress_event_object e) {};

    @Deprecated
    default public void on_stop_progress(Progress_event_object e) {};
    @Deprecated
    default public void on_progress_extent(Progress_event_object e) {};
}
