package galteza.text;

import java.util.Optional;

/**
 * Matches characters or a character sequence inside text and trims or replaces the matches.
 * string(s) and everyCharOf(s) match the whole sequence s; character(c) the one character;
 * anyCharOf(s) any single character of s. Trimming removes repeated matches.
 */
public abstract class CharsMatcher {

	/** The length of the match that starts at index, or -1. */
	protected abstract int match_at(CharSequence text, int index);

	/** The length of the match that ends at end (exclusive), or -1. */
	protected abstract int match_ending_at(CharSequence text, int end);

	public static CharsMatcher string(String sequence) {
		return new Sequence(sequence);
	}

	public static CharsMatcher everyCharOf(String sequence) {
		return new Sequence(sequence);
	}

	public static CharsMatcher character(char c) {
		return new Any_of(String.valueOf(c));
	}

	public static CharsMatcher anyCharOf(String chars) {
		return new Any_of(chars);
	}

	/** True when the text starts with a match. */
	public boolean matching(CharSequence text) {
		return text != null && match_at(text, 0) > 0;
	}

	public CharSequence trim_leading_from(CharSequence text) {
		int start = 0;
		int len;
		while (start < text.length() && (len = match_at(text, start)) > 0) {
			start += len;
		}
		return text.subSequence(start, text.length());
	}

	public CharSequence trim_trailing_from(CharSequence text) {
		int end = text.length();
		int len;
		while (end > 0 && (len = match_ending_at(text, end)) > 0) {
			end -= len;
		}
		return text.subSequence(0, end);
	}

	/** Every match replaced, left to right; empty when nothing matched. */
	public Optional<String> replace_from(CharSequence text, CharSequence replacement) {
		java.lang.StringBuilder sb = new java.lang.StringBuilder();
		boolean found = false;
		int i = 0;
		while (i < text.length()) {
			int len = match_at(text, i);
			if (len > 0) {
				sb.append(replacement);
				i += len;
				found = true;
			} else {
				sb.append(text.charAt(i++));
			}
		}
		return found ? Optional.of(sb.toString()) : Optional.empty();
	}

	private static final class Sequence extends CharsMatcher {
		private final String sequence;

		Sequence(String sequence) {
			this.sequence = sequence;
		}

		@Override
		protected int match_at(CharSequence text, int index) {
			int n = sequence.length();
			if (n == 0 || index + n > text.length()) {
				return -1;
			}
			for (int k = 0; k < n; k++) {
				if (text.charAt(index + k) != sequence.charAt(k)) {
					return -1;
				}
			}
			return n;
		}

		@Override
		protected int match_ending_at(CharSequence text, int end) {
			int start = end - sequence.length();
			return start >= 0 && match_at(text, start) > 0 ? sequence.length() : -1;
		}
	}

	private static final class Any_of extends CharsMatcher {
		private final String chars;

		Any_of(String chars) {
			this.chars = chars;
		}

		@Override
		protected int match_at(CharSequence text, int index) {
			return index < text.length() && chars.indexOf(text.charAt(index)) >= 0 ? 1 : -1;
		}

		@Override
		protected int match_ending_at(CharSequence text, int end) {
			return match_at(text, end - 1);
		}
	}

	/** Whitespace as Character.isWhitespace sees it. */
	public static final class Whitespace {
		private Whitespace() {
		}

		public static CharSequence trimFrom(CharSequence text) {
			int start = 0;
			int end = text.length();
			while (start < end && Character.isWhitespace(text.charAt(start))) {
				start++;
			}
			while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
				end--;
			}
			return text.subSequence(start, end);
		}
	}
}
