/*
 * Joins Task_listener and Swing_event_listener into one type without adding members.
 */
package fad.swingXt.task;

import fad.swingXt.event.Swing_event_listener;

public interface Swing_task_listener extends Task_listener, Swing_event_listener
{

}
