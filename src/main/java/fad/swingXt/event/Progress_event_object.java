/*
 * Progress event with a name, a range, a progress amount and an indeterminate flag; it extends
 * Message_event_object without a message. Default_progress_event_bus switches on event_name to
 * decide whether an event resets the range it tracks.
 */
package fad.swingXt.event;

public class Progress_event_object extends Message_event_object {
    private int minimum;
    private int maximum;
    private int progress;
    private final String event_name;
    private boolean indeterminate = true;

    /**
     * Used for increments: minimum and maximum stay 0 and the event is marked determinate.
     */
    public Progress_event_object(Object source, String event_name, int progress) {
        super(source);
        this.event_name  = event_name;
        this.progress = progress;
        setIndeterminate(false);
    }

    /**
     * Indeterminate exactly when the bounds are equal: (-1, -1) is indeterminate and (0, 100) is
     * not; progress stays 0.
     */
    public Progress_event_object(Object source, String event_name, int minimum, int maximum) {
        super(source);
        this.event_name  = event_name;
        setMaximum(maximum);
        setMinimum(minimum);
        setIndeterminate(maximum == minimum);
    }

    /**
     * Applies the same indeterminate rule with an explicit progress, as set events need.
     */
    public Progress_event_object(Object source, String event_name, int minimum, int maximum, int progress) {
        super(source);
        this.event_name  = event_name;
        this.progress = progress;
        setMaximum(maximum);
        setMinimum(minimum);
        setIndeterminate(maximum == minimum);
    }

    public String event_name() {
        return event_name;
    }

    public int getProgress() {
        return progress;
    }

    public int getMinimum(){
        return minimum;
    }

    public int getMaximum(){
        return maximum;
    }

    public void setMinimum(int minimum){
        this.minimum = minimum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }
}
