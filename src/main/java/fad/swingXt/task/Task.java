/*
 * Contract for a unit of work that reports both progress and messages. It carries text, a
 * description, an id and a progress range, offers fire methods to report start, increments and
 * end, and runs through execute. It also exposes the two event buses it fires on, so they can be
 * read or replaced.
 */
package fad.swingXt.task;

import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.ProgressSource;

public interface Task extends ProgressSource,MessageSource
{
    public static enum Group
    {
        SYNC,
        NULL,        
    }
    
    public String getText();
    public void setText( String text );
    public boolean isExecutionStopped();
    @Deprecated
    public boolean isTalkable();
    @Deprecated
    public boolean isTaskManagerEnabled();
    public String getConsoleText();
    public String id();
    public int getProgress();
    /**
     * SequenceItemView treats a minimum and maximum both of -1 as indeterminate progress.
     */
    public int getMinimum();
    public int getMaximum();
    public void setDescription(String text);
    public void fireProgressStarted( int minPos, int maxPos );
    public void fireProgressIncremented();
    @Deprecated
    public void fireProgressExtended( int value );
    public void fireProgressIncremented( int value );
    public void fireProgressEnded();
    public void execute();
    @Deprecated
    public boolean is_running();
    /**
     * The plain cancel always delegates to cancel(true).
     */
    public default void cancel() {
        cancel(true);
    }
    @Deprecated
    public void cancel( boolean flag );
    @Deprecated
    public boolean isCanceled();
    
    public Throwable getException();

    public boolean needsInternet();
    
    public void setAsynchronousEnabled(boolean asynch);
    public boolean isAsynchronousEnabled();
    public Default_message_event_bus getMessageSource();
    public void setMessageSource(Default_message_event_bus msh);
    public Default_progress_event_bus getProgressSource();
    public void setProgressSource(Default_progress_event_bus psh);
    
    /**
     * Time the task has run so far, in milliseconds.
     */
    public long current_duration_in_millis(); 

	
}
