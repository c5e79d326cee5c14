package fad.xml.dom;

/**
 * A transformation failed: the stylesheet could not be compiled or run. The cause tells why.
 */
public class XSLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XSLException(String message, Exception cause)
	{
		super(message, cause);
	}
}
