/*
 * Callbacks fired when a task enters or leaves the running registry.
 */
package fad.swingXt.task;

import java.util.EventListener;

public interface Task_listener extends EventListener {
    void on_task_running(Task_event_object event);
    void on_task_finish(Task_event_object event);
}
