/*
 * Bare progress bar bound to one task, listening to its progress and message events. Start events
 * switch it between indeterminate and ranged display, increments set or step the value, and stop
 * events fill it to the maximum. Caption messages show the task text on the bar, and description
 * messages put the task description in the tooltip.
 */
package fad.swingXt.task;

import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_message_listener;
import fad.swingXt.event.Swing_progress_event_listener;

import javax.swing.JProgressBar;

public class SimpleTaskView extends JProgressBar implements Swing_progress_event_listener, Swing_message_listener
{
    private Task item;

    /**
     * The task must not be null, since listeners are added to it at once.
     */
    public SimpleTaskView( Task item )
    {
        this.item = item;
        item.addProgressListener( this );
        item.addMessageListener( this );
        init();
    }

    private void init()
    {
        setStringPainted( false );
    }

    public Task getSequenceItem()
    {
        return item;
    }

    public void on_start_progress( Progress_event_object e )
    {
        boolean indeterminate = e.isIndeterminate();
        // The text is set here but only drawn after a caption message turns string painting on.
        setString( getSequenceItem().getText() );

        setIndeterminate( indeterminate );

        if ( !indeterminate )
        {
            setValue( e.getMinimum() );
            setMinimum( e.getMinimum() );
            setMaximum( e.getMaximum() );
        }

        setVisible( true );
    }

    /**
     * Fills the bar to the event's maximum, then pauses the calling thread for 100 ms.
     */
    public void on_stop_progress( Progress_event_object e )
    {
        setIndeterminate( false );
        setMinimum( e.getMinimum() );
        setMaximum( e.getMaximum() );
        setValue( e.getMaximum() );
        sleep( 100 );
    }

    public void on_progress_increment( Progress_event_object e )
    {
        int value = e.getProgress();

        // -1 means step by one, any other value is absolute: with value 4, -1 gives 5 and 7 gives
        // 7.
        if ( value == -1 )
        {
            value = getValue()+1;
        }

        setValue( value );
    }

    /**
     * Unlike SequenceItemView, the extent replaces the maximum instead of adding to it; leaving
     * indeterminate mode also sets the minimum to 1.
     */
    public void on_progress_extent( Progress_event_object e )
    {
        int max = e.getMaximum();

        if ( isIndeterminate() )
        {
            setIndeterminate( false );
            setMinimum( 1 );
        }

        setMaximum( max );

    }

    public static void sleep( int time )
    {
        try
        {
            Thread.sleep( time );
        }
        catch ( InterruptedException ie )
        {
        }
    }

    public void on_message( Message_event_object e )
    {
        // The source is cast before the null check, so it must be a Task even for messages that
        // are then ignored.
        Task source = ( Task ) e.getSource();

        if(e.getMessage() == null)
            return;  //nothing to do.

        if ( e.getMessage().equals( SequenceItemView.UPDATE_CAPTION_MSG ) )
        {
            setStringPainted( true );
            setString( source.getText() );
        }
        else if ( e.getMessage().equals( SequenceItemView.UPDATE_DESCRIPTION_MSG ) )
        {
            setToolTipText( source.getDescription() );
        }
    }

    @Override
    public void on_progress_end(Progress_event_object e) {
    	
    }

}
