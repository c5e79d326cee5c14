package net.evvemex.ima.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader for CSV_parser that remembers the last character read (readAgain), can peek at
 * the next one (lookAhead) and counts the lines read so far.
 */
class ExtendedBufferedReader extends BufferedReader
{
    /** The end of the stream. */
    static final int END_OF_STREAM = -1;
    /** Nothing has been read yet. */
    static final int UNDEFINED = -2;

    private int lastChar = UNDEFINED;
    private int lineCounter = 0;

    ExtendedBufferedReader(Reader r)
    {
        super(r);
    }

    /**
     * Reads the next character and remembers it. A '\n' counts one line.
     */
    @Override
    public int read() throws IOException
    {
        lastChar = super.read();
        if (lastChar == '\n') {
            lineCounter++;
        }
        return lastChar;
    }

    /**
     * The character the last read returned, UNDEFINED before the first read.
     */
    int readAgain()
    {
        return lastChar;
    }

    /**
     * The next character, left in the stream.
     */
    int lookAhead() throws IOException
    {
        super.mark(1);
        int c = super.read();
        super.reset();
        return c;
    }

    /**
     * Reads the rest of the line without its separator. The separator is consumed and counted.
     */
    @Override
    public String readLine() throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c = read();
        if (c == END_OF_STREAM) {
            return null;
        }
        while (c != END_OF_STREAM && c != '\n' && c != '\r') {
            line.append((char) c);
            c = read();
        }
        if (c == '\r' && lookAhead() == '\n') {
            read();
        } else if (c == '\r') {
            lineCounter++;
        }
        return line.toString();
    }

    int getLineNumber()
    {
        return lineCounter;
    }
}
