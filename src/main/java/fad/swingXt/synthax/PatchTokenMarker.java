package fad.swingXt.synthax;

import javax.swing.text.Segment;

import org.syntax.jedit.tokenmarker.TokenMarker;

public class PatchTokenMarker extends TokenMarker {

	public PatchTokenMarker() {
    }

    public boolean supportsMultilineTokens() {
        return false;
    }

    @Override
	public byte markTokensImpl(byte token, Segment line, int lineIndex) {
		// An empty line adds no token.
		if (line.count == 0)
			return 0;

		// The first character alone picks one token type for the whole line.
		switch (line.array[line.offset]) {
		case '+':
		case '>':
			addToken(line.count, (byte) 6);
			break;
		case '-':
		case '<':
			addToken(line.count, (byte) 7);
			break;
		case '@':
		case '*':
			addToken(line.count, (byte) 8);
			break;
		default:
			addToken(line.count, (byte) 0);
			break;
		}

		return 0;
	}

}
