package managed_data;

import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RawCollationKey;
import com.ibm.icu.util.VersionInfo;

/**
 * The collation of the database's sorted queries (Xquery_builder names it as
 * "java:managed_data.Managed_collator"; eXist takes ICU collators): strings compare as in
 * Managed_sorting, with accents folded and case ignored.
 */
public class Managed_collator extends Collator
{
	private static final Managed_sorting<Object> SORTING = new Managed_sorting<>();
	private int variable_top = 0;
	private volatile boolean frozen = false;

	public Managed_collator()
	{
	}

	@Override
	public int compare(String source, String target)
	{
		return Integer.signum(SORTING.compare_string(source, target));
	}

	/// the folded character: equal for characters that compare equal
	private static char fold(char c)
	{
		return Character.toLowerCase(Character.toUpperCase(Accent_util.convert_char(c)));
	}

	/// three non-zero bytes a character, in the order of the folded characters, then 0
	private static byte[] key(String source)
	{
		byte[] key = new byte[source.length() * 3 + 1];
		for ( int i = 0; i < source.length(); i++ )
		{
			char c = fold(source.charAt(i));
			key[i * 3] = (byte)(((c >> 14) & 0x03) + 1);
			key[i * 3 + 1] = (byte)(((c >> 7) & 0x7f) + 1);
			key[i * 3 + 2] = (byte)((c & 0x7f) + 1);
		}
		return key;
	}

	@Override
	public CollationKey getCollationKey(String source)
	{
		return source == null ? null : new CollationKey(source, key(source));
	}

	@Override
	public RawCollationKey getRawCollationKey(String source, RawCollationKey target)
	{
		if ( source == null )
			return null;
		byte[] key = key(source);
		if ( target == null )
			return new RawCollationKey(key, key.length);
		target.bytes = key;
		target.size = key.length;
		return target;
	}

	@Override
	public int setVariableTop(String varTop)
	{
		if ( frozen )
			throw new UnsupportedOperationException("frozen collator");
		variable_top = varTop == null || varTop.isEmpty() ? 0 : varTop.charAt(0);
		return variable_top;
	}

	@Override
	public int getVariableTop()
	{
		return variable_top;
	}

	@Override
	public void setVariableTop(int varTop)
	{
		if ( frozen )
			throw new UnsupportedOperationException("frozen collator");
		variable_top = varTop;
	}

	@Override
	public Collator freeze()
	{
		frozen = true;
		return this;
	}

	@Override
	public boolean isFrozen()
	{
		return frozen;
	}

	@Override
	public Collator cloneAsThawed()
	{
		Managed_collator copy = new Managed_collator();
		copy.variable_top = variable_top;
		return copy;
	}

	@Override
	public VersionInfo getVersion()
	{
		return VersionInfo.getInstance(1);
	}

	/// the collation is not based on the Unicode collation algorithm: version 0
	@Override
	public VersionInfo getUCAVersion()
	{
		return VersionInfo.getInstance(0);
	}
}
