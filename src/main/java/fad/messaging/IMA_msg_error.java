package fad.messaging;

import java.io.IOException;

/**
 * An exception with an errorcode which is thrown when the IMA message can't be
 * send to the server or feedback can't be evaluated. The errorcode can be one
 * of the static errorcode constants of the {@link EvvemexMessageConstants}
 * interface.  It's also possible to use another errorcodes, e.g. form the IMA
 * server, the corresponding variable is then the constant of the errorcode.
 * 
 * <b>Alle ungeklärten Fehler bekommen zunächst mal den Errocode TECHNICAL_ERROR
 * und eine entsprechende Fehlermeldung.</b>
 */
public class IMA_msg_error extends IOException implements EvvemexMessageConstants
{

	private String code;

	/**
	 * Erstellt einen IMA_msg_error Fehler mit dem gegebenen Fehler Code und
	 * der gegebenen Fehlermeldung.
	 * @param code
	 * @param errmsg
	 */
	public IMA_msg_error(final String code, final String errmsg)
	{
		this(code, errmsg, null);
	}

	/**
	 * Erstellt einen IMA_msg_error Fehler mit dem gegebenen Fehler Code, der
	 * gegebenen Fehlermeldung und der auslösenden Ursache.
	 * @param code
	 * @param errmsg
	 * @param e
	 */
	public IMA_msg_error(final String code, final String errmsg,
			final Throwable e)
	{
		super(errmsg, e);
		this.code = code;
	}

	/**
	 * Liefert den Fehler Code.
	 * @return
	 */
	public String getCode()
	{
		return code;
	}
}
