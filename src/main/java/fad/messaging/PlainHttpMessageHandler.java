/*
 * Messaging handler whose content type is a settable field, "text/xml" by default, rather than
 * read from the transport.
 */
package fad.messaging;

public class PlainHttpMessageHandler extends Messaging_handler_base
{
   private String contentType="text/xml";

	@Override
	public String getContentType()
		{
			return contentType;
		}

	public void setContentType(String s)
		{
		 contentType = s;
		}

}
