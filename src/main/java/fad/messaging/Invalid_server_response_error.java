/*
 * Error with code INVALID_SERVER_RESPONSE, raised when a server reply is not parseable XML.
 */
package fad.messaging;

public class Invalid_server_response_error extends IMA_msg_error
{
	public Invalid_server_response_error(String errmsg)
	{
		super("INVALID_SERVER_RESPONSE",errmsg);
	}
	public Invalid_server_response_error(String errmsg,Throwable e)
	{
		super("INVALID_SERVER_RESPONSE",errmsg,e);
	}

}
