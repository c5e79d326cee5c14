/*
 * Runs a garbage collection every 30 seconds, but only when no Swing_frame reports itself busy.
 */
package net.evvemex.ima;

import fad.swingXt.Swing_frame;
import fad.swingXt.task.Task_base;

import java.awt.Frame;
import java.util.Optional;

/**
 * Requests a garbage collection run if all Swing frames are idle.
 */
public class GC_task extends Task_base {

	@Override
	protected void asyncExecution() throws Throwable {
		boolean ok = true;
		for(Frame frame : Frame.getFrames()) {
			// Frames that are not Swing_frame are ignored, and one busy Swing_frame skips the run.
			if (frame instanceof Swing_frame && !((Swing_frame)frame).idle()) {
				ok = false;
			}
		}
		if(ok) {
			Runtime.getRuntime().gc();
		}
	}

	@Override
	public Optional<Integer> interval_period_in_seconds() {
		// The 30 seconds is the interval period returned to the task base.
		return Optional.of(30);
	}

}
