/*
 * Error carrying the SYNCHRONIZATION_REQUIRED code; the message text is optional.
 */
package fad.messaging;

public class Key_exchange_required extends IMA_msg_error
{
	public Key_exchange_required()
	{
		this(null);
	}

	public Key_exchange_required(String ERROR_MESSAGE)
	{
		super(SYNCHRONIZATION_REQUIRED, ERROR_MESSAGE);
	}
}
