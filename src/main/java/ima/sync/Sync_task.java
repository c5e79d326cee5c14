/*
 * A task whose asynchronous execution step does nothing when run.
 */
package ima.sync;

import fad.swingXt.task.Task_base;

@Deprecated
public class Sync_task extends Task_base {
	@Override
	protected void asyncExecution() throws Throwable {
		// Nothing to do.
	}

}
