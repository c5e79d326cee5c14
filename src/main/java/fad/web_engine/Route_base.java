package fad.web_engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * A route: an optional list of HTTP methods and a path pattern, as in "GET|POST /*(/*)/edit".
 * <p>
 * In the pattern, {@code *} matches within one path segment, {@code **} across segments,
 * {@code {..}} one segment that its own pattern matches: a list of words such as {@code {a,b}} or
 * character classes such as {@code {[0-9][0-9]([0-9])}}, where {@code ( ... )} is optional there
 * too; elsewhere {@code ( ... )} marks an optional part. Each {@code *}, {@code **} and
 * {@code {..}} gives one route parameter, in order (an optional part that isn't there gives
 * null). Without methods the route takes every method.
 */
public abstract class Route_base {

	private final String definition;
	private final Set<Web_request.Method> methods;
	private final Pattern pattern;

	protected Route_base(final String definition) {
		this.definition = definition;
		String path_pattern = definition.trim();
		final int space = path_pattern.indexOf(' ');
		if (space > 0 && Character.isLetter(path_pattern.charAt(0))) {
			methods = EnumSet.noneOf(Web_request.Method.class);
			for (final String method : path_pattern.substring(0, space).split("\\|")) {
				methods.add(Web_request.Method.valueOf(method.trim().toUpperCase(Locale.ROOT)));
			}
			path_pattern = path_pattern.substring(space + 1).trim();
		} else {
			methods = Collections.emptySet();
		}
		pattern = Pattern.compile(to_regex(path_pattern));
	}

	/**
	 * Finds the route that answers the given path (relative to the routes around this one) and
	 * sets the request's route parameters from it.
	 */
	protected abstract Optional<Route> resolve(Web_request request, Web_response response, Web_request.Method method, String path);

	protected boolean accepts(final Web_request.Method method) {
		return methods.isEmpty() || methods.contains(method);
	}

	protected Pattern pattern() {
		return pattern;
	}

	protected static List<String> params(final Matcher matcher) {
		final List<String> params = new ArrayList<>();
		for (int i = 1; i <= matcher.groupCount(); i++) {
			params.add(matcher.group(i));
		}
		return params;
	}

	@Override
	public String toString() {
		return definition;
	}

	static String to_regex(final String path_pattern) {
		final StringBuilder regex = new StringBuilder();
		final StringBuilder literal = new StringBuilder();
		for (int i = 0; i < path_pattern.length(); i++) {
			final char c = path_pattern.charAt(i);
			if (c == '*' || c == '(' || c == ')' || c == '{') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
			}
			switch (c) {
				case '*':
					if (i + 1 < path_pattern.length() && path_pattern.charAt(i + 1) == '*') {
						regex.append("(.*?)");
						i++;
					} else {
						regex.append("([^/]*?)");
					}
					break;
				case '(':
					regex.append("(?:");
					break;
				case ')':
					regex.append(")?");
					break;
				case '{': {
					final int end = path_pattern.indexOf('}', i);
					if (end < 0) throw new IllegalArgumentException("unclosed { in route " + path_pattern);
					regex.append('(');
					String separator = "";
					for (final String word : path_pattern.substring(i + 1, end).split(",")) {
						regex.append(separator).append(segment_regex(word.trim()));
						separator = "|";
					}
					regex.append(')');
					i = end;
					break;
				}
				default:
					literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}

	/** A word of a {..} part: its character classes as they are, ( ) optional, the rest literal. */
	private static String segment_regex(final String word) {
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < word.length(); i++) {
			final char c = word.charAt(i);
			if (c == '[') {
				final int end = word.indexOf(']', i);
				if (end < 0) throw new IllegalArgumentException("unclosed [ in route part " + word);
				regex.append(word, i, end + 1);
				i = end;
			} else if (c == '(') {
				regex.append("(?:");
			} else if (c == ')') {
				regex.append(")?");
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}
}
