/*
 * Event bus that adds nothing to Event_bus_base beyond a no-argument constructor and a copy
 * constructor handing its source upward.
 */
package fad.swingXt.task;

import fad.swingXt.event.Event_bus_base;

public class Default_task_event_bus extends Event_bus_base
{
    public Default_task_event_bus()
    {
        super();
    }

    public Default_task_event_bus( Default_task_event_bus src ) {
        super( src );
    }
}
