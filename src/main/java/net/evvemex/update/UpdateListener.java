/*
 * Receives Update_manager notifications when an update is canceled or finished.
 */
package net.evvemex.update;

import java.util.EventListener;

public interface UpdateListener extends EventListener
{
	public void canceled();
	
	public void finished();
}
