/*
 * Splits text at any of the configured separator characters, keeping only non-empty parts in their
 * order.
 */
package galteza.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text at separator characters; empty parts are left out.
 */
public class StringSplitter {
	private final String separators;

	private StringSplitter(String separators) {
		this.separators = separators;
	}

	public static StringSplitter withAnySeparatorOf(String separators) {
		return new StringSplitter(separators);
	}

	public Iterable<CharSequence> splitThat(CharSequence text) {
		List<CharSequence> parts = new ArrayList<>();
		int start = 0;
		// Letting i reach text.length() flushes the last part; a run of separators leaves start
		// equal to i, so "a,,b" gives "a" and "b", and "" gives no parts.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || separators.indexOf(text.charAt(i)) >= 0) {
				if (i > start) {
					parts.add(text.subSequence(start, i));
				}
				start = i + 1;
			}
		}
		return parts;
	}
}
