/*
 * Checked exception reporting a failed synchronization step, with optional message.
 */
package fad.messaging.sync;

public class 
ISynchronizeException
	extends Exception {
	
	public 	
	ISynchronizeException() { }
	
	public 	
	ISynchronizeException(String msg) {
		super(msg);
	}
}
