/*
 * Callback interface with two parameterless notifications: synchronizeRequired and synchronize.
 */
package fad.messaging.sync;

public interface 
ISynchronizeListener {
 
	public void 
	synchronizeRequired();
	
	public void 
	synchronize();
}
