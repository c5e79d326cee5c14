package fad.swingXt.synthax;

import javax.swing.text.Segment;

import org.syntax.jedit.SyntaxUtilities;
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

		// A line starting with "rem", in any case, becomes a single type-1 token with no further
		// scanning.
		if (SyntaxUtilities.regionMatches(true, line, offset, "rem")) {
			addToken(line.count, (byte) 1);
			return 0;
		}

		loop: for (int i = offset; i < length; i++) {
			int i1 = (i + 1);

			switch (token) {
			case 0:
				switch (array[i]) {
				case ':':
					// Only a colon in the first column makes the whole line one type-5 token.
					if (i == offset) {
						addToken(line.count, (byte) 5);
						lastOffset = length;
						break loop;
					}
					break;
				case '"':
					addToken(i - lastOffset, token);
					token = 3;
					lastOffset = i;
					break;
				case '%':
					addToken(i - lastOffset, token);
					lastOffset = i;
					// A '%' followed by a non-space opens a type-7 token closed by the next '%'.
					// Otherwise the two characters, as in "%1 ", become one type-7 token.
					if (length - i > 3 && array[i + 2] != ' ')
						token = 7;
					else {
						addToken(Math.min(2, length - i), (byte) 7);
						lastOffset = (i += Math.min(2, length - i));
					}
					break;
				case ' ':
					// the first word of the line is the command
					if (lastOffset == offset) {
						addToken(i - lastOffset, (byte) 6);
						lastOffset = i;
					}
					break;
				}
				break;
			case 3:
				if (array[i] == '"') {
					addToken(i1 - lastOffset, token);
					token = 0;
					lastOffset = i1;
				}
				break;
			case 7:
				if (array[i] == '%') {
					addToken(i1 - lastOffset, token);
					token = 0;
					lastOffset = i1;
				}
				break;

			default:
				throw new InternalError("Invalid state: " + token);
			}
		}

		// An unclosed quote or variable at the end of the line is emitted as type 10. A line that
		// is a single word becomes the type-6 command token.
		if (lastOffset != length) {
			if (token != 0)
				token = 10;
			else if (lastOffset == offset)
				token = 6;
			addToken(length - lastOffset, token);
		}

		// Always returns 0, so no state carries over to the next line.
		return 0;
	}

}
