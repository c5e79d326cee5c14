/*
 * Colors diff and patch text one whole line at a time by its first character: added lines ('+',
 * '>') as KEYWORD1, removed lines ('-', '<') as KEYWORD2, '@' and '*' marker lines as KEYWORD3,
 * anything else as plain text.
 */
package fad.swingXt.synthax;

import javax.swing.text.Segment;

import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

public class PatchTokenMarker extends TokenMarker {

	public PatchTokenMarker() {
    }

    public boolean supportsMultilineTokens() {
        return false;
    }

    @Override
	public byte markTokensImpl(byte token, Segment line, int lineIndex) {
		// An empty line adds no token. Every path returns NULL, so no state carries to the next
		// line.
		if (line.count == 0)
			return Token.NULL;

		switch (line.array[line.offset]) {
		case '+':
		case '>':
			addToken(line.count, Token.KEYWORD1);
			break;
		case '-':
		case '<':
			addToken(line.count, Token.KEYWORD2);
			break;
		case '@':
		case '*':
			addToken(line.count, Token.KEYWORD3);
			break;
		default:
			addToken(line.count, Token.NULL);
			break;
		}

		return Token.NULL;
	}

}
