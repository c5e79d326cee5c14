/*
 * Converts text to and from XML character escapes. escape replaces the five markup characters with
 * their predefined entities; unescape scans for an ampersand, looks for a semicolon close behind
 * it and passes the name between them to entity, which knows the five names and decimal or hex
 * character references. Anything it cannot resolve is copied unchanged.
 */
package fad.lang;

/**
 * Escaping of text for XML: the five predefined entities, and back (numeric character references
 * included).
 */
public enum Entities {
    XML;

    /** &amp; &lt; &gt; &quot; &apos; for the markup characters; null stays null. */
    public String escape(String text) {
        if (text == null) {
            return null;
        }
        // Sixteen extra chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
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

    /** Escapes the characters ch[start] to ch[start + length - 1]. */
    public String escape(char[] ch, int start, int length) {
        return escape(new String(ch, start, length));
    }

    /** The characters for the predefined entities and for &amp;#n; and &amp;#xh;; anything else stays. */
    public String unescape(String text) {
        // Without any ampersand the same string object is returned, with nothing copied.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The semicolon is only searched for at an ampersand; any other char gets -1 and is
            // copied as it is.
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            // The name between the ampersand and the semicolon must be one to nine chars: "&amp;"
            // at 0 has its semicolon at 4 and yields "amp", while "&;" and longer names stay
            // literal.
            if (semi > i + 1 && semi - i <= 10) {
                String replacement = entity(text.substring(i + 1, semi));
                if (replacement != null) {
                    sb.append(replacement);
                    i = semi + 1;
                    continue;
                }
            }
            // An unresolved ampersand is copied alone and scanning resumes at the next char, so
            // "&foo;" survives intact.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                if (!name.startsWith("#")) {
                    return null;
                }
                try {
                    // "#x41" and "#X41" are read as hex 0x41 (65), "#65" as decimal, and both give
                    // "A".
                    int cp = name.startsWith("#x") || name.startsWith("#X")
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    // Code points above U+FFFF come back as a surrogate pair of two chars.
                    return new String(Character.toChars(cp));
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }
}
