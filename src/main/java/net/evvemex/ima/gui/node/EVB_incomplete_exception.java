package net.evvemex.ima.gui.node;

import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;

/**
 *	This message supplier is used in case the entered value for the eVB number is invalid
 */
public class EVB_incomplete_exception extends Exception implements Message_supplier {

	/**
	 *	@inheritdoc	
	 */
	@Override
	public Message message() {
		// Its message asks for a seven-digit eVB number, shown to the user through message().
		return new Message("Die eVB-Nummer hat das falsche Format\n" 
			+ "Bitte geben Sie für die eVB-Nummer eine 7-stellige Zahl an.");
	}
}
