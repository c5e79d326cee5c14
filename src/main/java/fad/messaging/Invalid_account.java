/*
 * Error for the INVALID_ACCOUNT server code, with optional message text.
 */
package fad.messaging;

public class Invalid_account extends IMA_msg_error
{
	public Invalid_account()
	{
		this( null);
	}
	
	public Invalid_account( String msg)
	{
		super( "INVALID_ACCOUNT", msg);
	}
}
