package managed_data;

import java.text.Normalizer;

/// Folds accented letters to their base letter for sorting ("é" to "e", "Ä" to "A").
public final class Accent_util
{
	private Accent_util()
	{
	}

	public static char convert_char(char c)
	{
		if ( c < 0x80 )
			return c;
		String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		return decomposed.isEmpty() ? c : decomposed.charAt(0);
	}
}
