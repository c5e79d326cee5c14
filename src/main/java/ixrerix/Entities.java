package ixrerix;

/**
 * Escapes and unescapes the predefined entities of a markup language.
 */
public enum Entities
{
	XML;

	/** Replaces the markup characters &amp; &lt; &gt; &quot; &apos; by their entities. */
	public String escape(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Replaces the predefined entities and character references by their characters. */
	public String unescape(String text)
	{
		if (text == null || text.indexOf('&') < 0)
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			int semi = (c == '&') ? text.indexOf(';', i) : -1;
			if (semi > i + 1 && semi - i <= 10)
			{
				String name = text.substring(i + 1, semi);
				String repl = switch (name)
				{
					case "amp" -> "&";
					case "lt" -> "<";
					case "gt" -> ">";
					case "quot" -> "\"";
					case "apos" -> "'";
					default -> char_ref(name);
				};
				if (repl != null)
				{
					sb.append(repl);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String char_ref(String name)
	{
		if (!name.startsWith("#"))
			return null;
		try
		{
			int cp = (name.startsWith("#x") || name.startsWith("#X"))
					? Integer.parseInt(name.substring(2), 16)
					: Integer.parseInt(name.substring(1));
			return new String(Character.toChars(cp));
		}
		catch (IllegalArgumentException e) { return null; }
	}
}
