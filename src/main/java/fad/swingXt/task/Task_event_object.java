/*
 * Event whose source is a task, read back through task().
 */
package fad.swingXt.task;

import java.util.EventObject;

public class Task_event_object extends EventObject {

  public Task_event_object(Task task) {
    super(task);
  }

  public Task task() {
    return (Task)source;
  }
}
