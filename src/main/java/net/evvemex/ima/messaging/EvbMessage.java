/*
 * Holds only a constructor that prints a marker and ignores its argument.
 */
package net.evvemex.ima.messaging;

public class EvbMessage {

	public EvbMessage(EVB_provider evb_provider) {
		System.out.println("EvbMessage");
	}
}
