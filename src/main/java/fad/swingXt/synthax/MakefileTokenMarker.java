package fad.swingXt.synthax;

import javax.swing.text.Segment;

import org.syntax.jedit.tokenmarker.Token;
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
			case Token.NULL:
				switch (c) {
				case '#':
					if (backslash)
						break;
					addToken(i - lastOffset, token);
					// An unescaped '#' makes the rest of the line a COMMENT1 token.
					addToken(length - i, Token.COMMENT1);
					lastOffset = length;
					break loop;
				case '"':
					if (backslash)
						break;
					addToken(i - lastOffset, token);
					token = Token.LITERAL1;
					lastOffset = i;
					break;
				case '\'':
					if (backslash)
						break;
					addToken(i - lastOffset, token);
					token = Token.LITERAL2;
					lastOffset = i;
					break;
				case ':':
				case '=':
				case ' ':
				case '\t':
					// the first word of the line is the target or variable name
					if (lastOffset == offset) {
						// The first space, tab, ':' or '=' closes the line's first word as a
						// KEYWORD1 token, including that delimiter.
						addToken(i1 - lastOffset, Token.KEYWORD1);
						lastOffset = i1;
					}
					break;
				case '$':
					if (backslash)
						break;
					// Variables are marked only after the first word has been emitted. "$(" or
					// "${" opens a KEYWORD2 token closed by ')' or '}'; any other "$x" becomes a
					// two-character token.
					if (lastOffset != offset) {
						addToken(i - lastOffset, token);
						lastOffset = i;
						if (length - i > 1) {
							char c1 = array[i1];
							if (c1 == '(' || c1 == '{')
								token = Token.KEYWORD2;
							else {
								addToken(2, Token.KEYWORD2);
								lastOffset += 2;
								i++;
							}
						}
					}
					break;
				}
				// fall through
			case Token.KEYWORD2:
				backslash = false;
				if (c == ')' || c == '}') {
					addToken(i1 - lastOffset, token);
					token = Token.NULL;
					lastOffset = i1;
				}
				break;

			case Token.LITERAL1:
				if (backslash)
					backslash = false;
				else if (c == '"') {
					addToken(i1 - lastOffset, Token.LITERAL1);
					token = Token.NULL;
					lastOffset = i1;
				}
				continue;
			case Token.LITERAL2:
				if (backslash)
					backslash = false;
				else if (c == '\'') {
					// Single-quoted strings are emitted as LITERAL1, the same as double-quoted ones.
					addToken(i1 - lastOffset, Token.LITERAL1);
					token = Token.NULL;
					lastOffset = i1;
				}
				continue;
			}
		}

		// An unclosed variable ends as INVALID and does not carry over. An open quote's state is
		// returned, so the next line continues inside the string.
		switch (token) {
		case Token.KEYWORD2:
			addToken(length - lastOffset, Token.INVALID);
			token = Token.NULL;
			break;
		case Token.LITERAL2:
			addToken(length - lastOffset, Token.LITERAL1);
			break;
		default:
			addToken(length - lastOffset, token);
		}

		return token;
	}

}
