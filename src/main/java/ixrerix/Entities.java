package ixrerix;

/**
 * Escapes and unescapes the predefined entities of a markup language (the work of
 * fad.lang.Entities, under the name the XML code uses).
 */
public enum Entities
{
	XML;

	/** Replaces the markup characters &amp; &lt; &gt; &quot; &apos; by their entities. */
	public String escape(String text)
	{
		return fad.lang.Entities.XML.escape(text);
	}

	/** Replaces the predefined entities and character references by their characters. */
	public String unescape(String text)
	{
		return fad.lang.Entities.XML.unescape(text);
	}
}
