/*
 * Panel that shows one task's progress as a caption label, a progress bar and a description label
 * with a loading icon, stacked in three rows. When built with a task it registers itself as that
 * task's progress and message listener, so the task's own events drive the display. The panel
 * starts hidden, and initialize reveals it once a task is known, copying the task's range and
 * progress into the bar and scrolling the panel into view inside any enclosing viewport. Later
 * progress events move, extend or fill the bar. Caption and description messages replace the label
 * texts.
 */
package fad.swingXt.task;

import fad.swingXt.Swing_busy_label;
import fad.swingXt.Swing_hyperlink;
import fad.swingXt.Swing_label;
import fad.swingXt.Swing_panel;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_message_listener;
import fad.swingXt.event.Swing_progress_event_listener;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import galteza.text.Strings;

import net.miginfocom.swing.MigLayout;

public class SequenceItemView extends Swing_panel implements Swing_progress_event_listener, Swing_message_listener
{
    private Swing_label description = new Swing_label("");
    private Swing_label caption = new Swing_label("Aktivitätsanzeige");
    private Task item;
    /**
     * Records the value last passed to setPauseVisible; initialize hides the link without touching
     * this flag.
     */
    private boolean pauseVisible = true;
    private Swing_hyperlink pauseLink = new Swing_hyperlink("Pause");
    private JProgressBar progressBar = new JProgressBar();
    /**
     * Message type strings shared with SimpleTaskView and TaskPanel, which compare incoming
     * messages against them.
     */
    public static final String UPDATE_CAPTION_MSG     = "UPDATE_CAPTION";
    public static final String UPDATE_DESCRIPTION_MSG = "UPDATE_DESCRIPTION";
    public static final String UPDATE_CONSOLE_MSG     = "UPDATE_CONSOLE";

    /**
     * The task is stored before init runs, because init registers the listeners on it and
     * initializes the display from it.
     */
    public SequenceItemView( Task item )
    {
        this.item = item;
        init();
    }

    /**
     * Without a task, init registers nothing and initialize returns early, so the panel stays
     * hidden until a start or interval event whose source is a Task reaches it.
     */
    public SequenceItemView()
    {
        init();
    }

    public java.awt.Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }

    public Task getTask()
    {
        return item;
    }

    public void setPauseVisible( boolean pauseVisible )
    {
        pauseLink.setVisible( pauseVisible );
        this.pauseVisible = pauseVisible;
    }

    public boolean isPauseVisible()
    {
        return pauseVisible;
    }

    /**
     * Listeners are attached first, the layout is built and hidden next, and initialize runs last
     * so it can make the finished panel visible.
     */
    protected void init()
    {
        if ( item != null )
        {
            item.addProgressListener( this );
            item.addMessageListener( this );
        }

        setLayout( new MigLayout( "fill, ins 0" ) );
        JPanel panel = new Swing_panel();
        // hidemode 3 gives invisible components no space; the single column fills and grows, with
        // one row each for caption, bar and description.
        panel.setLayout( new MigLayout( "hidemode 3, gap 0, ins 0", "[fill, grow]", "[][][]" ) );
        progressBar.setStringPainted( false );
        panel.add( caption, "cell 0 0, growx, growy 0" );
        // A zero minimum size lets the label shrink below its text width, so long captions do not
        // force the panel wider.
        caption.setMinimumSize( new Dimension(0,0));
        panel.add( progressBar, "cell 0 1, growx, growy 0" );
        
        description.setIcon( Swing_busy_label.LOADER_ICON );
        description.setVerticalAlignment(Swing_label.CENTER);
        description.setVisible(true);
        description.setMinimumSize( new Dimension(0,0));
        panel.add( description, "cell 0 2, growx, growy 0" );
        add( panel, "center, grow" );
        // Stays hidden until initialize has a non-null task to show.
        setVisible( false );
        initialize( item );
    }

    protected void initialize( Task task )
    {
        if ( task == null )
            return;

        // Both bounds at -1 mark an indeterminate task: minimum -1 and maximum -1 give a moving
        // bar without text, while minimum 0, maximum 10 and progress 3 give a bar showing 30%.
        boolean isIndeterminate = (task.getMinimum() == -1 && task.getMaximum() == -1);

        if ( isIndeterminate )
        {
            progressBar.setStringPainted( false );
            progressBar.setIndeterminate( true );
        }
        else
        {
            progressBar.setIndeterminate( false );
            progressBar.setStringPainted( true );
            progressBar.setMinimum( task.getMinimum() );
            progressBar.setMaximum( task.getMaximum() );
            progressBar.setValue( task.getProgress() ); 
            
            
        }

        // The pause link is hidden again on every initialize, whatever setPauseVisible chose
        // earlier.
        pauseLink.setVisible( false );
        caption.setText( task.getText() );
        updateDescription( task );
        setVisible( true );
        scrollToVisible();
    }

    /**
     * Prefers the task given at construction and falls back to the event source only when none was
     * given; a non-Task source with no bound task reaches initialize as null and changes nothing.
     */
    public void on_start_progress( Progress_event_object e )
    {
        Task task = item;

        if ( ( item == null ) && ( e.getSource() instanceof Task ) )
        {
            task = ( Task ) e.getSource();
        }

        this.initialize( task );
    }

    public void on_progress_end( Progress_event_object e )
    {
        //nothing to do.
    }

    /**
     * An interval event repeats the start logic, so the bar is reset from the task's current range
     * and progress.
     */
    public void on_progress_interval( Progress_event_object e )
    {
        on_start_progress( e );
    }

    /**
     * Adds the event's amount to the current value, capped at the maximum: value 8, maximum 10 and
     * an increment of 5 give 10.
     */
    public void on_progress_increment( Progress_event_object e )
    {
        int progress = e.getProgress();
        progressBar.setValue( Math.min( progressBar.getValue() + progress, progressBar.getMaximum() ) );
    }

    /**
     * Replaces the whole range and the value with those carried by the event.
     */
    public void on_progress_set( Progress_event_object e )
    {
        progressBar.setMinimum( e.getMinimum() );
        progressBar.setMaximum( e.getMaximum() );
        progressBar.setValue( e.getProgress() );
    }

    public void on_progress_extent( Progress_event_object e )
    {
        int max = e.getMaximum();

        // On leaving indeterminate mode, the range is set to 0..max. A first extent of 5
        // therefore gives maximum 5, and later extents add to the current maximum.
        if ( progressBar.isIndeterminate() )
        {
            progressBar.setIndeterminate( false );
            progressBar.setMinimum( 0 );
            progressBar.setMaximum( max );
            return;
        }

        progressBar.setMaximum( progressBar.getMaximum() + max );
    }

    /**
     * Fills the bar to the event's maximum, then pauses the calling thread for 100 ms.
     */
    public void on_stop_progress( Progress_event_object e )
    {
        progressBar.setIndeterminate( false );
        progressBar.setMinimum( e.getMinimum() );
        progressBar.setMaximum( e.getMaximum() );
        progressBar.setValue( e.getMaximum() );
        sleep( 100 );
    }

    /**
     * Does nothing when the panel has no JViewport ancestor or its bounds already lie inside the
     * visible rectangle.
     */
    public void scrollToVisible()
    {
        Container c = SwingUtilities.getAncestorOfClass( JViewport.class, this );

        if ( c != null )
        {
            JViewport view = ( JViewport ) c;
            Rectangle vis = view.getViewRect();
            Rectangle bounds = getBounds();

            if ( !vis.contains( bounds ) )
            {
                view.scrollRectToVisible( bounds );
            }
        }
    }

    /**
     * An interrupt ends the wait early and is swallowed, and the thread's interrupted status stays
     * cleared.
     */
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

    /**
     * Reads the label's own current text rather than the task's, and writes it back with null
     * turned into an empty string.
     */
    private void updateDescription( Task source )
    {
        String text = Strings.nullToEmpty( description.getText() );
        description.setText( text );
    }

    private void updateCaption( Task source )
    {
        // Copies the source task's text into the caption.
        String text = Strings.nullToEmpty( source.getText() );
        caption.setText( text );
    }

    /**
     * Throwable messages and messages without a type are ignored, as are types other than caption
     * and description. A non-null value is shown directly. Otherwise the text is taken from the
     * source, which must then be a Task or the cast throws.
     */
    public void on_message( Message_event_object e )
    {
        if ( e.getMessageObject() instanceof Throwable )
        {
            return;
        }
        String msgType = e.getMessage();

        if(msgType == null)
            return;  //nothing to do.

        String descText = e.getValue();

        if ( descText != null )
        {
            if ( UPDATE_CAPTION_MSG.equals( msgType ) )
            {
                caption.setText( descText );
            }
            else if ( UPDATE_DESCRIPTION_MSG.equals( msgType ) )
            {
                description.setText( descText );
            }
        }
        else
        {
            Task source = ( Task ) e.getSource();

            if ( e.getMessage().equals( UPDATE_CAPTION_MSG ) )
            {
                updateCaption( source );
            }
            else if ( e.getMessage().equals( UPDATE_DESCRIPTION_MSG ) )
            {
                updateDescription( source );
            }
        }
    }

}
