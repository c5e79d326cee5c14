/*
 * Empty overrides of five Progress_event_listener callbacks, for extending when only some are
 * needed; on_progress_interval and on_progress_set keep the interface's empty defaults.
 */
package fad.swingXt.event;

@Deprecated
public class ProgressAdapter implements Progress_event_listener {
    @Override
    public void on_progress_extent(Progress_event_object e) {
    }

    @Override
    public void on_progress_increment(Progress_event_object e) {
    }

    @Override
    public void on_start_progress(Progress_event_object e) {

    }

    @Override
    public void on_stop_progress(Progress_event_object e) {

    }

    @Override
    public void on_progress_end(Progress_event_object e) {

    }
}
