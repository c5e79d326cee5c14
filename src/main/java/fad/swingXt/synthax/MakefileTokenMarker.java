package fad.swingXt.synthax;

import javax.swing.text.Segment;

import org.syntax.jedit.tokenmarker.TokenMarker;

public class MakefileTokenMarker extends TokenMarker {

	public MakefileTokenMarker() {
	}

	@Override
	public byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int offset = line.offset;
		int lastOffset = offset;
		int length = line.count + offset;

		boolean backslash = false;
		loop: for (int i = offset; i < length; i++) {
			int i1 = (i + 1);

			char c = array[i];
			// Each backslash toggles the escape flag, so a doubled backslash escapes nothing. The
			// flag is cleared after the next character in every state.
			if (c == '\\') {
				backslash = !backslash;
				continue;
			}

			switch (token) {
			case 0:
				switch (c) {
				case '#':
					if (backslash)
						break;
					addToken(i - lastOffset, token);
					// An unescaped '#' makes the rest of the line a type-1 token.
					addToken(length - i, (byte) 1);
					lastOffset = length;
					break loop;
				case '"':
					if (backslash)
						break;
					addToken(i - lastOffset, token);
					token = 3;
					lastOffset = i;
					break;
				case '\'':
					if (backslash)
						break;
					addToken(i - lastOffset, token);
					token = 4;
					lastOffset = i;
					break;
				case ':':
				case '=':
				case ' ':
				case '\t':
					// the first word of the line is the target or variable name
					if (lastOffset == offset) {
						// The first space, tab, ':' or '=' closes the line's first word as a
						// type-6 token, including that delimiter.
						addToken(i1 - lastOffset, (byte) 6);
						lastOffset = i1;
					}
					break;
				case '$':
					if (backslash)
						break;
					// Variables are marked only after the first word has been emitted. "$(" or
					// "${" opens a type-7 token closed by ')' or '}'; any other "$x" becomes a
					// two-character token.
					if (lastOffset != offset) {
						addToken(i - lastOffset, token);
						lastOffset = i;
						if (length - i > 1) {
							char c1 = array[i1];
							if (c1 == '(' || c1 == '{')
								token = 7;
							else {
								addToken(2, (byte) 7);
								lastOffset += 2;
								i++;
							}
						}
					}
					break;
				}
				// fall through
			case 7:
				backslash = false;
				if (c == ')' || c == '}') {
					addToken(i1 - lastOffset, token);
					token = 0;
					lastOffset = i1;
				}
				break;

			case 3:
				if (backslash)
					backslash = false;
				else if (c == '"') {
					addToken(i1 - lastOffset, (byte) 3);
					token = 0;
					lastOffset = i1;
				}
				continue;
			case 4:
				if (backslash)
					backslash = false;
				else if (c == '\'') {
					// Single-quoted strings are emitted as type 3, the same as double-quoted ones.
					addToken(i1 - lastOffset, (byte) 3);
					token = 0;
					lastOffset = i1;
				}
				continue;
			}
		}

		// An unclosed variable ends as type 10 and does not carry over. An open quote's state is
		// returned, so the next line continues inside the string.
		switch (token) {
		case 7:
			addToken(length - lastOffset, (byte) 10);
			token = 0;
			break;
		case 4:
			addToken(length - lastOffset, (byte) 3);
			break;
		default:
			addToken(length - lastOffset, token);
		}

		return token;
	}

}
