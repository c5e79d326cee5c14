/*
 * Declares one operation, run, which receives the Task to act on.
 */
package fad.swingXt.task;

public interface OperationContext {
	
	
	public void run(Task aTask);

}
