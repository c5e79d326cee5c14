package fad.swingXt;

import java.util.regex.Pattern;

/**
 * Turns a plain search text into a case-insensitive pattern by a match rule: "contains" (the
 * default), "equals", "startsWith", "endsWith", or "regex" for the text as a regular expression.
 * Without text there is no pattern.
 */
public class Pattern_model {

	public static final String MATCH_RULE_CONTAINS = "contains";
	public static final String MATCH_RULE_EQUALS = "equals";
	public static final String MATCH_RULE_STARTSWITH = "startsWith";
	public static final String MATCH_RULE_ENDSWITH = "endsWith";
	public static final String MATCH_RULE_REGEX = "regex";

	private String plainText;
	private String matchRule = MATCH_RULE_CONTAINS;
	private Pattern pattern;

	public void setPlainText(String text) {
		this.plainText = text;
		pattern = null;
	}

	public String getPlainText() {
		return plainText;
	}

	public void setMatchRule(String rule) {
		this.matchRule = rule == null ? MATCH_RULE_CONTAINS : rule.trim();
		pattern = null;
	}

	public String getMatchRule() {
		return matchRule;
	}

	/** The pattern of the text under the rule; null without text. */
	public Pattern getPattern() {
		if (pattern == null && plainText != null && !plainText.isEmpty()) {
			int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			String q = Pattern.quote(plainText);
			String regex = switch (matchRule.toLowerCase()) {
			case "equals" -> "^" + q + "$";
			case "startswith" -> "^" + q;
			case "endswith" -> q + "$";
			case "regex" -> plainText;
			default -> q;
			};
			pattern = Pattern.compile(regex, flags);
		}
		return pattern;
	}
}
