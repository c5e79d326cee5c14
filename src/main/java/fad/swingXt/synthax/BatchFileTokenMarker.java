package fad.swingXt.synthax;

import javax.swing.text.Segment;

import org.syntax.jedit.SyntaxUtilities;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

public class BatchFileTokenMarker extends TokenMarker {

	public BatchFileTokenMarker() {
    }

    public boolean supportsMultilineTokens() {
        return false;
    }

    @Override
	public byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int offset = line.offset;
		int lastOffset = offset;
		int length = line.count + offset;

		// A line starting with "rem", in any case, becomes a single COMMENT1 token with no further
		// scanning.
		if (SyntaxUtilities.regionMatches(true, line, offset, "rem")) {
			addToken(line.count, Token.COMMENT1);
			return Token.NULL;
		}

		loop: for (int i = offset; i < length; i++) {
			int i1 = (i + 1);

			switch (token) {
			case Token.NULL:
				switch (array[i]) {
				case ':':
					// Only a colon in the first column makes the whole line one LABEL token.
					if (i == offset) {
						addToken(line.count, Token.LABEL);
						lastOffset = length;
						break loop;
					}
					break;
				case '"':
					addToken(i - lastOffset, token);
					token = Token.LITERAL1;
					lastOffset = i;
					break;
				case '%':
					addToken(i - lastOffset, token);
					lastOffset = i;
					// A '%' followed by a non-space opens a KEYWORD2 token closed by the next '%'.
					// Otherwise the two characters, as in "%1 ", become one KEYWORD2 token.
					if (length - i > 3 && array[i + 2] != ' ')
						token = Token.KEYWORD2;
					else {
						addToken(Math.min(2, length - i), Token.KEYWORD2);
						lastOffset = (i += Math.min(2, length - i));
					}
					break;
				case ' ':
					// the first word of the line is the command
					if (lastOffset == offset) {
						addToken(i - lastOffset, Token.KEYWORD1);
						lastOffset = i;
					}
					break;
				}
				break;
			case Token.LITERAL1:
				if (array[i] == '"') {
					addToken(i1 - lastOffset, token);
					token = Token.NULL;
					lastOffset = i1;
				}
				break;
			case Token.KEYWORD2:
				if (array[i] == '%') {
					addToken(i1 - lastOffset, token);
					token = Token.NULL;
					lastOffset = i1;
				}
				break;

			default:
				throw new InternalError("Invalid state: " + token);
			}
		}

		// An unclosed quote or variable at the end of the line is emitted as INVALID. A line that
		// is a single word becomes the KEYWORD1 command token.
		if (lastOffset != length) {
			if (token != Token.NULL)
				token = Token.INVALID;
			else if (lastOffset == offset)
				token = Token.KEYWORD1;
			addToken(length - lastOffset, token);
		}

		// Always returns NULL, so no state carries over to the next line.
		return Token.NULL;
	}

}
