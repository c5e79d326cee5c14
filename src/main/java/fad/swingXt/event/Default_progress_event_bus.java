/*
 * Tracks one progress range and value, and broadcasts start, interval, increment, set, extent and
 * end events to Progress_event_listener instances. Every fire method builds a
 * Progress_event_object and goes through fire_progress_event, which updates min, max and
 * currentProgressValue from the event name before dispatching. Starts and ends are also recorded
 * per source in a synchronized map, so an end is delivered once per start. The most recently
 * started source is kept so that listeners registered later get a start replayed to them.
 */
package fad.swingXt.event;

import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class Default_progress_event_bus extends Event_bus_base implements ProgressSource, Progress_event_bus {
    public static String ID = Default_progress_event_bus.class.getCanonicalName();

    public Default_progress_event_bus(Progress_event_bus source){
        super(source);
    }

    public Progress_event_bus source(){
        return (Progress_event_bus) super.source();
    }
    /**
     * Stays -1 until the first start, interval change or set; the same holds for max.
     */
    private int min = -1;
    public <L extends Progress_event_listener> void addProgressListener(L l){
        register(l);
    }
    public <L extends Progress_event_listener> void removeProgressListener(L l){
        unregister(l);
    }

    public int currentMinimum() {
        return min;
    }
    private int max = -1;
    public int currentMaximum() {
        return max;
    }

    private int currentProgressValue = 0;
    public int currentProgressValue() {
        return currentProgressValue;
    }

    public void fire_progress_increment(){
        fire_progress_increment(1);
    }
    /**
     * The event name progressIncremented is ignored by the reset switch, so the amount is simply
     * added: after a start, two calls of increment(3) give 6.
     */
    public void fire_progress_increment(int progress){
        fire_progress_event(
                new Progress_event_object(source(), "progressIncremented", progress),
                Progress_event_listener::on_progress_increment
        );
    }

    /**
     * The reset switch sets the range and zeroes the value, then adds the progress, so set(0, 100,
     * 40) leaves min 0, max 100 and value 40 instead of adding 40 to the old value.
     */
    public void fire_progress_set(int minimum, int maximum, int progress) {
        fire_progress_event(
                new Progress_event_object(source(), "progressSet", minimum, maximum, progress),
                Progress_event_listener::on_progress_set
        );
    }

    /**
     * State is updated before listeners run, so callbacks that read currentProgressValue see the
     * new value. Events built by the min/max constructors carry progress 0, so a start or interval
     * change leaves the value at 0.
     */
    private <L extends Progress_event_listener, E extends Progress_event_object> void fire_progress_event(E progress_event_object, BiConsumer<L, E> consumer) {
        switch (progress_event_object.event_name()){
            case "progressStarted":
            case "progressIntervalChange":
            case "progressSet":
                min = progress_event_object.getMinimum();
                max = progress_event_object.getMaximum();
                currentProgressValue = 0;
                break;
        }

        currentProgressValue += progress_event_object.getProgress();
        fireEvent(consumer, progress_event_object);
    }

    /**
     * Holds only the latest started source, and any end clears it; while it is non-null, register
     * replays a start to each new progress listener.
     */
    Progress_event_bus cur_progress_started_source = null;

    /**
     * super.register runs first, including task_attached. A progress listener added while progress
     * is active then gets on_start_progress on its own through fire_event, on the EDT for Swing
     * listeners. The replayed event carries the current min and max rather than the original
     * event.
     */
    public <L extends EventListener> void register(L listener){
        super.register(listener);
        if (cur_progress_started_source != null && listener instanceof Progress_event_listener){
            fire_event(
                    Progress_event_listener::on_start_progress,
                    (Progress_event_listener) listener,
                    new Progress_event_object(cur_progress_started_source, "progressStarted", min, max)
            );
        }
    }
    public void fire_progress_start(){
        // Passing -1, -1 yields an indeterminate event because the minimum equals the maximum.
        fire_progress_start(-1, -1);
    }
    /**
     * Resets the range to the given bounds and the value to 0 before on_progress_interval runs;
     * the event source is the given bus, not source().
     */
    public void fire_progress_interval_change(int minimum, int maximum, Progress_event_bus progress_event_bus) {
        fire_progress_event(
                new Progress_event_object(progress_event_bus, "progressIntervalChange", minimum, maximum),
                Progress_event_listener::on_progress_interval
        );
    }
    public void fire_progress_start(int minimum, int maximum){
        fire_progress_start(minimum, maximum, source());
    }
    public void fire_progress_start(int minimum, int maximum, Progress_event_bus progress_event_bus) {
        fire_progress_start(minimum, maximum, true, progress_event_bus);
    }
    private void fire_progress_start(int minimum, int maximum, boolean started, Progress_event_bus progress_event_bus) {
        status_for(progress_event_bus);
        fire_progress_start(
                new Progress_event_object(progress_event_bus, "progressStarted", minimum, maximum)
        );
    }

    private Progress_status status_for(Object source){
        Progress_status progress_status = progress_source_to_status.get(source);
        if (progress_status == null) {
            progress_status = new Progress_status();
            progress_source_to_status.put(source, progress_status);
        }
        return progress_status;
    }

    /**
     * Clearing finished re-arms fire_progress_end for this source; the source must be a
     * Progress_event_bus, or the cast throws.
     */
    public void fire_progress_start(Progress_event_object progress_event_object){
        Progress_status progress_status = status_for(progress_event_object.getSource());
        progress_status.finished = false;
        cur_progress_started_source = (Progress_event_bus)progress_event_object.getSource();
        fire_progress_event(
                progress_event_object,
                Progress_event_listener::on_start_progress
        );
        progress_status.progress_start = true;
    }

    /**
     * progressExtended is not in the reset switch and the event carries progress 0, so min, max
     * and value stay unchanged; only on_progress_extent reacts.
     */
    public void fireProgressExtended(int maximum) {
        fire_progress_event(
                new Progress_event_object(source(), "progressExtended", -1, maximum),
                Progress_event_listener::on_progress_extent
        );
    }

    public void fire_progress_end(){
        fire_progress_end(source());
    }

    public void fire_progress_end(Progress_event_bus progress_event_bus){
        // The zero bounds only travel on the event; progressEnded does not touch min, max or
        // value.
        fire_progress_end(0, 0, progress_event_bus);
    }

    public void fire_progress_end(Progress_event_object progress_event_object){
        // status_for creates an unfinished status when none exists, so an end without a prior
        // start is still delivered. A second end for the same source is dropped until another
        // start.
        Progress_status progress_status = status_for(progress_event_object.getSource());
        if (!progress_status.finished){
            fire_progress_event(
                    progress_event_object,
                    Progress_event_listener::on_progress_end
            );
            //取消激活进度（但进度值任然有效）
            cur_progress_started_source = null;
            progress_status.progress_start = false;
            progress_status.finished = true;
        }
    }

    public void fire_progress_end(int minimum, int maximum) {
        fire_progress_end(minimum, maximum, source());
    }

    public void fire_progress_end(int minimum, int maximum, Progress_event_bus progress_event_bus) {
        fire_progress_end(
                new Progress_event_object(progress_event_bus, "progressEnded", minimum, maximum)
        );
    }
    
    @Override
    public void start_progress(int minimum, int maximum, Progress_event_bus progress_event_bus) {
        fire_progress_start(minimum, maximum, progress_event_bus);
    }

    @Override
    public void increment_progress(int progress) {
        fire_progress_increment(progress);
    }

    @Override
    public void end_progress(Progress_event_bus progress_event_bus) {
        fire_progress_end(progress_event_bus);
    }

    /**
     * Per-source flags; finished decides whether fire_progress_end delivers.
     */
    private static class Progress_status{
        private boolean finished = false;
        private boolean progress_start = false;
    }
    //每个进度源对应一个状态
    private Map<Object, Progress_status> progress_source_to_status = Collections.synchronizedMap(new HashMap<>());
}
