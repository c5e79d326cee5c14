/*
 * Ordered list of tasks run one after another as a single operation. Tasks added through
 * addSequenceItem get the list's inner Event_handler as progress and message listener. execute
 * fires a start on the list's own progress bus and runs only the first task. Each stop event from
 * a task then advances current and runs the next, until the last task finishes or an error message
 * has arrived; the list then fires its own end. Tasks' start and end events are passed on to the
 * list's listeners, but messages only when they carry a Throwable. The list also keeps a property
 * map that is created on first need.
 */
package fad.swingXt.task;

import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.ProgressSource;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_message_listener;
import fad.swingXt.event.Swing_progress_event_listener;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TaskList extends Vector<Task> implements MessageSource, ProgressSource, Message_event_bus, Progress_event_bus
{
    public static final String CANCEL_PROPERTY_KEY = "sq_cancel_property_key";

    /**
     * Index of the running task; reset to 0 when a run starts and again once the whole list has
     * ended.
     */
    private int current = 0;
    /**
     * Set by any Throwable message; cleared by execute at the start of each run.
     */
    private boolean error = false;
    private Map<Object, Object> properties;

    @Override
    public void start_progress() {
    	psh.start_progress();    	
    }

    @Override
    public void increment_progress() {
    	psh.increment_progress();
    }
    
    private Default_message_event_bus msh;
    private Default_progress_event_bus psh;

    public TaskList()
    {
        super();
        // Both buses are created here with this list passed in, before any listener can be added
        // through the delegating methods.
        msh = new Default_message_event_bus( this );
        psh = new Default_progress_event_bus( this );
    }

    /**
     * Only this path registers the event handler; a task added through add alone would never
     * advance the sequence.
     */
    public void addSequenceItem( Task item )
    {
        item.addProgressListener( this.event_handler );
        item.addMessageListener( this.event_handler );
        this.add( item );
    }

    /**
     * Listeners registered on the removed tasks are left in place.
     */
    public void clear()
    {
        super.clear();      
    }
    
    
    @Override
    public synchronized boolean add(Task e) {
    	 return super.add(e);
    }
    
    @Override
    public boolean remove(Object o) {
    	return super.remove(o);
    }
    
    /**
     * Each item goes through addSequenceItem, so every one of them gets the handler registered.
     */
    public void addSequenceItems( TaskList items )
    {
        for ( int i = 0; i < items.size(); ++i )
        {
            this.addSequenceItem( items.get( i ) );
        }
    }

    public int getSequenceItemCount()
    {
        return size();
    }

    public Task getSequenceItem( int index )
    {
        return get( index );
    }

    /**
     * An empty list does nothing. Otherwise the list-wide start is fired with range 0 to 0, and
     * only the first task is started here; the handler starts the rest.
     */
    public void execute()
    {
        int count = getSequenceItemCount();

        if ( count > 0 )
        {
            current = 0;
            error = false;
            psh.fire_progress_start( 0, 0 );
            getSequenceItem( 0 ).execute();
        }
    }

    public String getDescription()
    {
        return msh.getDescription();
    }

    public void addMessageListener( Message_event_listener l )
    {
        msh.addMessageListener( l );
    }

    public void removeMessageListener( Message_event_listener l )
    {
        msh.removeMessageListener( l );
    }

    public void addProgressListener( Progress_event_listener l )
    {
        psh.addProgressListener( l );
    }
    
    /**
     * Created lazily, so a list that never stores a property never allocates a map.
     */
    private Map<Object, Object> getProperties()
    {
        if(properties==null) properties = new HashMap<Object ,Object>();
        return properties;
    }

    /**
     * A null value removes the key, and it returns at once when no map exists yet; a non-null
     * value adds or replaces the entry. Put and remove run while holding the map's lock.
     */
    public void putProperty( Object key, Object value )
    {
        if(value==null && this.properties == null) 
            return;
        Map<Object, Object> props = getProperties();
        synchronized( props)
        {
            Object oval = props.get(key);
            if(value != null)  //add or replace
                props.put( key, value );
            else //remove if there is something already.
                if(oval==null)
                    return;
                else
                    props.remove( key );
        }
    }
    
    /**
     * Calling this creates the map if it is still missing, so the result is null for any unknown
     * key.
     */
    public Object getProperty( Object key )
    {
        
        return getProperties().get( key );
    }

    public void removeProgressListener( Progress_event_listener l )
    {
        psh.removeProgressListener( l );
    }

    public int currentMinimum()
    {
        return psh.currentMinimum();
    }

    public int currentMaximum()
    {
        return psh.currentMaximum();
    }

    public int currentProgressValue()
    {
        return psh.currentProgressValue();
    }

    /* Caution: nested class references outer class so  can cause trouble in serialization  */
    public Event_handler event_handler = new Event_handler();

    /**
     * Inner listener that ties the tasks' events to the list's sequencing; it reads and writes
     * current and error of the enclosing list.
     */
    public class Event_handler implements Swing_progress_event_listener, Swing_message_listener
    {
        
        /**
         * A task's end and start events are passed on unchanged to the list's own progress
         * listeners.
         */
        public void on_progress_end( Progress_event_object e )
        {
            psh.fire_progress_end( e );
        }

        public void on_start_progress( Progress_event_object e )
        {
            psh.fire_progress_start( e );
        }

        /**
         * Increments and extents from single tasks are not passed on to the list's listeners.
         */
        public void on_progress_increment( Progress_event_object e )
        {
            //nothing happens.
        }

        public void on_progress_extent( Progress_event_object e )
        {
            //nothing happens
        }

        // runs the next task, or ends the whole list after the last one or after an error
        public void on_stop_progress( Progress_event_object e )
        {
            int count = getSequenceItemCount();
            // With three tasks, the second task's stop raises current to 2 and starts the third;
            // the third's stop raises it to 3, so the end is fired and current returns to 0.
            ++current;

            if ( ( current < count ) && !error )
            {
                getSequenceItem( current ).execute();
            }
            else
            {
                psh.fire_progress_end( e );
                current = 0;
            }
        }

        /**
         * Messages without a Throwable are dropped. With one, error is set, so the next stop event
         * ends the list instead of starting another task, and the message is passed on to the
         * list's listeners.
         */
        public void on_message( Message_event_object e )
        {
            if ( e.getThrowable() != null )
            {
                error = true;
                msh.fireMessage(e);
            }
        }
    }
}
