package fad.messaging;

public interface MessageInterface
{
	/**
	 * Gibt den Inhalt der Nachricht zurück.
	 *
	 * @return the XML document content as String
	 */
	@Override
	String toString();
}
