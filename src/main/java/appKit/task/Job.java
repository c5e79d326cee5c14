/*
 * Serializable unit of work that the worker runs by calling execute with the queue it came from.
 */
package appKit.task;

import java.io.Serializable;

public abstract class Job<JobQueueType extends Job_queue> implements Serializable
{
   protected abstract void execute(JobQueueType job_queue);
}
