package galteza.text;

import java.util.Arrays;

/**
 * Joins parts with a separator (none by default). skipNull() leaves out null parts together with
 * their separator, otherwise a null part counts as "". omitRecurringSeparators() never lets two
 * separators follow each other: separator("/").omitRecurringSeparators().join("a/", "/b") gives
 * "a/b", and an empty part adds no second separator.
 */
public class StringBuilder {
	private final String separator;
	private boolean skipNull;
	private boolean omitRecurringSeparators;

	public StringBuilder() {
		this("");
	}

	private StringBuilder(String separator) {
		this.separator = separator == null ? "" : separator;
	}

	public static StringBuilder separator(String separator) {
		return new StringBuilder(separator);
	}

	public StringBuilder skipNull() {
		this.skipNull = true;
		return this;
	}

	public StringBuilder omitRecurringSeparators() {
		this.omitRecurringSeparators = true;
		return this;
	}

	public String join(Object... parts) {
		return join(Arrays.asList(parts));
	}

	public String join(Iterable<?> parts) {
		java.lang.StringBuilder sb = new java.lang.StringBuilder();
		boolean first = true;
		for (Object part : parts) {
			if (part == null && skipNull) {
				continue;
			}
			String text = part == null ? "" : part.toString();
			if (!first) {
				append_separated(sb, text);
			} else {
				sb.append(text);
			}
			first = false;
		}
		return sb.toString();
	}

	private void append_separated(java.lang.StringBuilder sb, String text) {
		if (!omitRecurringSeparators || separator.isEmpty()) {
			sb.append(separator).append(text);
			return;
		}
		boolean ends = sb.length() >= separator.length()
				&& sb.substring(sb.length() - separator.length()).equals(separator);
		if (!ends) {
			sb.append(separator);
		}
		int start = 0;
		while (text.startsWith(separator, start)) {
			start += separator.length();
		}
		sb.append(text, start, text.length());
	}
}
