/*
 * Task subclass whose asyncExecution body does nothing.
 */
package ima.sync;

import fad.swingXt.task.Task_base;

public class DocumentMergeTask extends Task_base {

	@Override
	protected void asyncExecution() throws Throwable {
	}

}
