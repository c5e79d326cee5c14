/*
 * Shows a TaskList as one SequenceItemView per task, stacked above a titled details panel holding
 * a read-only list. While the panel is displayable it listens to every task in the list. execute
 * starts the first task, and each stop or end event starts the next one, with no error check. The
 * details list receives either console text or task descriptions, depending on which of the two
 * mutually exclusive modes was enabled last.
 */
package fad.swingXt.task;

import fad.swingXt.INTitledPanel;
import fad.swingXt.Swing_list;
import fad.swingXt.Swing_panel;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_message_listener;
import fad.swingXt.event.Swing_progress_event_listener;

import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Custom Component for displaying a sequence of (activity) tasks. It may be used to monitor database and/or network
 * activity, such as data transfer, loading large amounts of data, etc..
 */
public class TaskPanel extends Swing_panel implements Swing_progress_event_listener, Swing_message_listener
{
    private TaskList list;
    /**
     * Index of the task this panel considers running; back to 0 after the last one stops.
     */
    private int current = 0;
    /**
     * Console and history modes exclude each other; each setter turns the other flag off.
     */
    private boolean console = false;
    private boolean history = false;
    private INTitledPanel titledPanel = new INTitledPanel("Details");
    private DefaultListModel model = new DefaultListModel();
    private Swing_list historyPane = new Swing_list( model );
    private JScrollPane historyScrollPane = new JScrollPane(historyPane);


    public TaskPanel( )
    {
        this( null );
    }

    public boolean isHistoryPaneEnabled()
    {
        return history;
    }

    public boolean isConsolePaneEnabled()
    {
        return console;
    }

    private JPanel pane = new Swing_panel( new MigLayout( "fillx, ins 0, wrap 1" ) );
    /**
     * Last description added to the history, used to skip identical repeats.
     */
    private String lastMsg;

    /*
     * Creates a new sequence view for the TaskList object 'list'.
     */
    public TaskPanel( TaskList list)
    {
        // A null argument is replaced by a fresh empty TaskList.
        if ( list != null )
        {
            this.list = list;
        }
        else
        {
            this.list = new TaskList();
        }

        setLayout( new MigLayout( "fill" ) );
        int count = this.list.getSequenceItemCount();

        for ( int i = 0; i < count; i++ )
        {
            // The loop reads the constructor argument, not the field; with a null argument the
            // count is 0, so the loop never runs.
            pane.add( new SequenceItemView( list.getSequenceItem( i ) ), "pushx, growx" );
        }
        
        

        // Disabled so the list only displays entries and takes no selection.
        historyPane.setEnabled( false );
        historyPane.setVisibleRowCount( 5 );
        historyPane.setAlternateRowHighlightingEnabled( false );
        historyPane.setRolloverEnabled( false );
        historyPane.setCellPadding( new Insets( 2, 2, 2, 2 ) );
        titledPanel.setContentContainer( historyScrollPane );
       
        add( pane, "north, gapy 0px 10px" );
        add( titledPanel, "center, grow" );
    }

    /**
     * Hides or shows the details panel and always clears console mode, even when disabling
     * history.
     */
    public void setHistoryPaneEnabled( boolean enab )
    {
        titledPanel.setVisible( enab );
        history = enab;
        console = false;
    }

    public void setConsolePaneEnabled( boolean enab )
    {
        titledPanel.setVisible( enab );
        console = enab;
        history = false;
    }

    public void putProperty( Object key, Object value )
    {
        list.putProperty( key, value );
    }

    public Object getProperty( Object key )
    {
        return list.getProperty( key );
    }

    public TaskList getSequenceList()
    {
        return list;
    }

    /**
     * The task gets its own view here, but this panel only starts listening to it at the next
     * addNotify.
     */
    public void addSequenceItem( Task item )
    {
        list.addSequenceItem( item );
        SequenceItemView view = new SequenceItemView( item );
        pane.add( view, "pushx, growx");
    }

    /**
     * Registers on every task when the panel joins a displayable hierarchy; removeNotify undoes
     * it, so listeners exist only while the panel is displayed.
     */
    public void addNotify()
    {
        super.addNotify();

        for ( Task item : list)
        {
            item.addProgressListener( this );
            item.addMessageListener( this );
        }
    }

    public void removeNotify()
    {
        super.removeNotify();   

        for ( Task item : list)
        {
            item.removeProgressListener( this );
            item.removeMessageListener( this );
        }
    }

    /**
     * Only the task views are removed; the titled details panel stays, since the superclass
     * removeAll is not called. Listeners come off every task before the list is emptied.
     */
    public void removeAll()
    {
        pane.removeAll();
        
        Task item;
        
        for ( int i = 0; i < list.size(); i++)
        {
            item = list.get( i );
            item.removeProgressListener( this );
            item.removeMessageListener( this );
        }
        
        list.clear();        
        
        this.revalidate();
        this.repaint();
    }

    /**
     * An empty list does nothing; otherwise only the first task is started, and the stop handler
     * starts the rest.
     */
    public void execute()
    {
        int count = list.getSequenceItemCount();

        if ( count > 0 )
        {
            current = 0;
            Task seqItem = list.getSequenceItem( 0 );
            seqItem.execute();
        }
    }

    public void on_start_progress( Progress_event_object e )
    {}

    /**
     * An end event advances the sequence exactly as a stop event does.
     */
    public void on_progress_end( Progress_event_object e )
    {
        on_stop_progress( e );
    }

    public void on_progress_increment( Progress_event_object e )
    {}

    public void on_progress_extent( Progress_event_object e )
    {}

    /**
     * @return the task at the current position, or null if there is none.
     */
    public Task getCurrentTask()
    {
        if(current >= 0 && current < list.size())
        {
            return list.getSequenceItem( current );
        }
        return null;
    }

    public void on_stop_progress( Progress_event_object e )
    {
        int count = list.getSequenceItemCount();
        // With two tasks, the first task's stop raises current to 1 and starts the second; the
        // second's stop raises it to 2, which resets current to 0.
        ++current;

        if ( current < count )
        {
            Task seqItem = list.getSequenceItem( current );
            seqItem.execute();
        }
        else
        {
            current = 0;
        }
    }

    /**
     * Console messages append the task's console text, but only in console mode. Description
     * messages append the source's description plus a newline, only in history mode, skipping it
     * when it equals the last entry, and scroll to the new row. A description repeated twice
     * therefore gives one row.
     */
    public void on_message( Message_event_object e )
    {
        if ( e.getMessage()!=null&& e.getMessage().equals( SequenceItemView.UPDATE_CONSOLE_MSG ) && console )
        {
            Task item = ( Task ) e.getSource();

            if ( item != null )
            {
                String msg = item.getConsoleText();
                model.addElement( msg );
            }
        }

        if ( e.getMessage() !=null && e.getMessage().equals( SequenceItemView.UPDATE_DESCRIPTION_MSG ) && history )
        {
            MessageSource mh = (MessageSource) e.getSource();

            if ( mh != null )
            {
                String msg = mh.getDescription() + "\n";

                if ( ( lastMsg == null ) || !lastMsg.equals( msg ) )//avoid duplicates.
                {
                    model.addElement( msg );
                    int lastElement = model.getSize() - 1;
                    if ( lastElement >= 0 )
                    {
                        historyPane.ensureIndexIsVisible( lastElement );
                    }
                    lastMsg = msg;
                }
            }
        }
    }
}
