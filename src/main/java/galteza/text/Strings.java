/*
 * Converts between null and empty strings and tests for emptiness. The nullToEmpty overload is
 * picked by the argument's static type, and a non-null CharSequence comes back as the same object.
 */
package galteza.text;

/**
 * Null-safe string helpers.
 */
public class Strings {
	
	private Strings() {
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static CharSequence nullToEmpty(CharSequence s) {
		return s == null ? "" : s;
	}

	/** null gives "", anything else its toString(). */
	public static String nullToEmpty(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
}
