package net.evvemex.ima.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A parser for CSV data. This parser can take a data file or stream and process it one record at a time. Because of the nature of the format the parser has to maintain state and it does this with a Token.
 * The Token holds the parse state as well as the current String being built. Each call to getNextLine() returns the next available line of CSV data or null if end of file is reached. The parser
 * supports a configurable delimiter, encapsulator and comment character. Each field value is additionally read as RTF text.
 */
public class CSV_parser
{
	/**
	 * Reads through ExtendedBufferedReader, whose readAgain() and lookAhead() let the tokenizer
	 * see the previous and the following character without consuming input.
	 */
	private ExtendedBufferedReader input;

	/** The strategy defining and controlling the parser behavior */
	private CSV_strategy strategy;

	/** the system id (uri) of the source */
	private String systemId;

	/** A convenience value for representing an empty set. */
	public final static String[] EMPTY_STRING_ARRAY = new String[0];

	/** The initial size of the StringBuffer used to for a token. */
	private final static int INITIAL_LENGTH = 50;

	/** represents an invalid token type. A token will never be this type. */
	final protected static int T_INVALID = -1;

	/** represents the end of a token. */
	final protected static int T_TOKEN = 0;

	/** represents the end of the file. */
	final protected static int T_EOF = 1;

	/** represents the end of a record. */
	final protected static int T_EOR = 2;

	/** a buffer to be reused for gathering the characters for a token. */
	protected final CharBuffer buffer = new CharBuffer();

	/**
	 * a buffer to be reused for storing the hex digits of a unicode escape.
	 */
	protected final CharBuffer code = new CharBuffer( 4 );

	/** the last token that was parsed from the stream. */
	private Token lastToken = new Token();

	/** the fields of the current record */
	private List record = new ArrayList();

	private FileChannel fc;

	private long previousPosition = -1;

	private Token previousToken;

	/**
	 * Initialize with an InputStream. Use default strategy, values: deliminator=,, encapsulator=" and comment=\0
	 *
	 * @param in the InputStream to use
	 */
	public CSV_parser( InputStream in )
	{
		this( new InputStreamReader( in ) );
	}

	/**
	 * Initialize with a Reader. Use default strategy, values: deliminator=,, encapsulator=" and comment=\0
	 *
	 * @param in the Reader to use
	 */
	public CSV_parser( Reader in )
	{
		this( in, ',' );
	}

	/**
	 * Initialize with a Reader. Use default strategy, values: deliminator=delim, encapsulator=" and comment=\0
	 *
	 * @param in  the Reader to use
	 * @param del the delimiter for the CSV format
	 */
	public CSV_parser( Reader in, char del )
	{
		this( in, del, '"', '\0' );
	}

	/**
	 * Initialize with a Reader. Use given strategy values: deliminator=delim, encapsulator=encapsulator and comment=commentStart
	 *
	 * @param in             the reader to use
	 * @param del            the delimiter for the CSV format
	 * @param encapsulator   the character marking start and end points
	 * @param commentStart   the character marking a comment
	 */
	public CSV_parser( Reader in, char del, char encapsulator, char commentStart )
	{
		this( in, new CSV_strategy( del, encapsulator, commentStart ) );
	}

	/**
	 * Initialize with a File, read in its detected charset.
	 *
	 * @param file           the file to use
	 * @param strategy       the strategy for the CSV format
	 */
	public CSV_parser( File file, CSV_strategy strategy ) throws FileNotFoundException
	{
		this( new InputStreamReader( new FileInputStream( file ),
				Charset_detector.detect( file, Charset.defaultCharset() ) ), strategy );
	}

	/**
	 * Initialize with an InputStream.
	 *
	 * @param in       the InputStream to use
	 * @param strategy the strategy for this parser
	 */
	public CSV_parser( InputStream in, CSV_strategy strategy )
	{
		this( new InputStreamReader( in ), strategy );
	}

	/**
	 * Initialize with a Reader.
	 *
	 * @param in       the Reader to use
	 * @param strategy the strategy for this parser
	 */
	public CSV_parser( Reader in, CSV_strategy strategy )
	{
		this.input = new ExtendedBufferedReader( in );
		// Each parser instance keeps the strategy it was constructed with.
		this.strategy = strategy;
	}

	/**
	 * Close the underlying reader.
	 *
	 * @throws IOException if close() fails
	 */
	public void close() throws IOException
	{
		if( input != null )
		{
			input.close();
		}
	}

	/**
	 * Sets the system id of the source, used by getLineCount().
	 *
	 * @param systemId
	 *            representing the source uri
	 */
	public void setSystemId( String systemId )
	{
		this.systemId = systemId;
	}

	/**
	 * Returns all remaining records from the stream
	 *
	 * @return a String[][] of records or null if there are none.
	 * @throws IOException on parse error or input read-failure
	 */
	public String[][] getAllRecords() throws IOException
	{
		ArrayList lines = new ArrayList();
		String[][] ret = null;
		String[] l;

		while( ( l = getNextLine() ) != null )
		{
			// Identity comparison: only the shared EMPTY_STRING_ARRAY instance is skipped, not any
			// other zero-length array.
			if( l == EMPTY_STRING_ARRAY )
			{
				continue;
			}

			lines.add( l );
		}

		if( lines.size() > 0 )
		{
			ret = new String[lines.size()][];
			lines.toArray( ret );
		}

		return ret;
	}

	/**
	 * Returns the current record
	 *
	 * @return a String[] of fields or null if the current record is empty.
	 * @throws IOException on parse error or input read-failure
	 */
	public String[] getCurrentLine() throws IOException
	{
		if( record != null && !record.isEmpty() )
		{
			return (String[] )record.toArray( new String[record.size()] );
		}
		return null;
	}

	/**
	 * Returns the next line in the stream as a string[].
	 *
	 * @return a string[] of fields
	 * @throws IOException on parse error or input read-failure
	 */
	public String[] getNextLine() throws IOException
	{
		String[] ret = EMPTY_STRING_ARRAY;
		// The same Token is reused for every token of every record, so its content must be copied
		// out, as encode_value does, before the next reset.
		Token tkn = lastToken;

		record.clear();

		// Fields are collected while tokens end at a delimiter; a token that ends at a line end or
		// at end of input closes the record.
		do
		{
			tkn.reset();

			tkn = nextToken( tkn );

			switch( tkn.type )
			{
				case T_TOKEN:
					record.add( encode_value( tkn.content.toString() ) );
					break;

				case T_EOR:
					record.add( encode_value( tkn.content.toString() ) );
					break;

				case T_EOF:

					// A ready EOF token carries the last field of a final line with no line break,
					// so "a,b" at end of input yields ["a","b"]. An unready one means nothing was
					// read, and null is returned unless fields were already collected.
					if( tkn.isReady )
					{
						record.add( encode_value( tkn.content.toString() ) );
					}
					else
					{
						ret = null;
					}

					break;

				default:

					// error no token return type was set
					throw ( new IOException( "line " + getLineNumber() + " invalid parse sequence" ) );
			}
		}	while( tkn.type == T_TOKEN );

		if( !record.isEmpty() )
		{
			ret = (String[] )record.toArray( new String[record.size()] );
		}

		return ret;
	}

	/**
	 *  RTF parser
	 */
	private final RTFEditorKit rtf_parser = new RTFEditorKit();
	private static CSV_parser csvParser;

	/**
	 * Reads the value as RTF and returns its plain text, or the value itself if it is not blank but the text is empty.
	 * @param value the value read from the file
	 * @return string representation of the value.
	 * @throws IOException
	 */
	private Object encode_value( String value ) throws IOException
	{
		Object encoded;
		if( value == null )
		{
			encoded = null;
		}
		else
		{
			// Measured before RTF conversion; it decides whether an empty conversion result falls
			// back to the raw value.
			int cell_length = value.trim().length();
			// getBytes() encodes with the platform default charset.
			byte[] source = value.getBytes();
			try
			{
				Document doc = rtf_parser.createDefaultDocument();
				rtf_parser.read( new ByteArrayInputStream( source ), doc, 0 );
				encoded = doc.getText( 0, doc.getLength() );
				// Falls back to the raw value only when the value is not blank and the RTF text is
				// empty. A blank value keeps whatever text the RTF reader produced.
				if( cell_length > 0 && encoded.toString().isEmpty() )
				{
					encoded = value;
				}
			}
			catch( Throwable e )
			{
				// Any failure, including unchecked exceptions and errors from the RTF reader,
				// surfaces as an IOException.
				throw new IOException( e );
			}
		}

		return encoded;
	}

	/**
	 * get the next token. A new token object is created on every call.
	 *
	 * @return the next token found
	 * @throws IOException on stream access error
	 */
	protected Token nextToken() throws IOException
	{
		return nextToken( new Token() );
	}

	/**
	 * get the next token. Null is never returned. This is a "smart" method, it knows what it wants to do based on what it sees that's why there are no case statements for each type token type it could
	 * encounter. It will "skip" over tokens that don't matter, such as leading whitespace, etc....
	 *
	 * @param tkn an existing Token object to use
	 *
	 * @return the next token found
	 * @throws IOException on stream access error
	 */
	protected Token nextToken( Token tkn ) throws IOException
	{
		// buffer collects whitespace read before the token. simpleTokenParsing clears it, so
		// leading whitespace of unquoted fields is dropped.
		buffer.clear();

		int lastChar = input.readAgain();
		boolean eol = isEOL( input.read() );
		// lastChar is the character before the one just read; nextChar is the one just read, the
		// first of the token.
		int nextChar = input.readAgain();

		// skip empty lines
		while( eol && ( lastChar == '\n' || lastChar == -2 ) && !isEOF( lastChar ) )
		{
			// Consumes consecutive line breaks so blank lines produce no record; reaching end of
			// input here returns an unready EOF token.
			lastChar = nextChar;
			eol = isEOL( input.read() );
			nextChar = input.readAgain();

			if( isEOF( nextChar ) )
			{
				tkn.type = T_EOF;
				return tkn;
			}
		}

		// empty record check
		if( isEOF( lastChar ) || ( lastChar != strategy.getDelimiter() && isEOF( nextChar ) ) )
		{
			// End of input with nothing pending gives an unready EOF. Directly after a delimiter,
			// end of input is not taken here, so "a," still yields a trailing empty field.
			tkn.type = T_EOF;
			return tkn;
		}

		// start parsing the token
		while( !tkn.isReady )
		{
			/* this loop reads characters from the stream, breaks on encountering a non-whitespace character, and ignores whitespace preceding a start token. whitespace inside an encapsulated
			 * string is kept.
			 */
			while( isWhitespace( nextChar ) && !eol )
			{
				// The delimiter is excluded by isWhitespace, so a space or tab delimiter stops
				// this loop.
				buffer.append( (char )nextChar );
				nextChar = input.read();
				eol = isEOL( nextChar );
			}

			if( strategy.isCommentingEnabled() && nextChar == strategy.getCommentStart() )
			{
				// The recursive call parses the token that follows the comment line into the same
				// Token.
				input.readLine(); // ignore everything up to and including the next line separator.

				// call this method again for the "next" char (after the comment)
				tkn = nextToken( tkn.reset() );
			}
			else if( nextChar == strategy.getDelimiter() )
			{
				// An empty field, such as the middle one in "a,,b", ends here with empty content.
				tkn.type = T_TOKEN;
				tkn.isReady = true;
			}
			else if( eol )
			{
				tkn.type = T_EOR;
				tkn.isReady = true;
			}
			else if( nextChar == strategy.getEncapsulator() )
			{
				// A field is only treated as quoted when the encapsulator is its first
				// non-whitespace character.
				tkn = encapsulatedTokenParsing( tkn, nextChar );
			}
			else if( isEOF( nextChar ) )
			{
				tkn.type = T_EOF;
				tkn.isReady = true;
			}
			else
			{
				tkn = simpleTokenParsing( tkn, nextChar );
			}
		}

		return tkn;
	}

	/**
	 * Parse the Encapsulated token
	 *
	 * @param tkn      an existing Token object to use
	 * @param nextChar firstChar the current character which is not a delimiter or commentChar
	 *
	 * @return the next token found
	 * @throws IOException on invalid data
	 */
	private Token encapsulatedTokenParsing( Token tkn, int nextChar ) throws IOException
	{
		// Escaped strategy handling starts with the current character, helpfully passed in as the
		// first character as we're called; subsequent letters are
		// read explicitly below.

		// save current line
		int startLineNumber = getLineNumber();
		int c = input.read();

		while( !tkn.isReady )
		{
			// Both the encapsulator and the backslash can escape the encapsulator. With " as
			// encapsulator, "" and \" each add one ", and \\ adds one backslash.
			if( ( c == strategy.getEncapsulator() ) || ( c == '\\' ) )
			{
				// check if the encapsulator is being escaped
				if( input.lookAhead() == strategy.getEncapsulator() )
				{
					c = input.read();
					tkn.content.append( (char )c );
				}
				else if( ( c == '\\' ) && ( input.lookAhead() == '\\' ) )
				{
					// if the escape character - \ - is escaping itself, then it's not actually
					//escaping anything, so just add the character
					tkn.content.append( (char )c );
					// Consumes the second backslash so it cannot escape the character after it.
					c = input.read();
				}
				else if( strategy.isUnicodeEscInterpretationEnabled() && ( c == '\\' ) && ( input.lookAhead() == 'u' ) )
				{
					// interpret unicode escaped chars (like \u0070 -> p)
					tkn.content.append( (char )unicodeEscapeParsing( c ) );
				}
				else if( c == '\\' )
				{
					// not quite an escape sequence
					tkn.content.append( (char )c );
				}
				else
				{
					// closing encapsulator: skip whitespace up to the delimiter or the end of the record
					while( !tkn.isReady )
					{
						// lookAhead() does not consume; the read at the bottom of this loop moves
						// past each whitespace character and finally past the delimiter or line
						// break.
						int nextLook = input.lookAhead();

						if( nextLook == strategy.getDelimiter() )
						{
							tkn.type = T_TOKEN;
							tkn.isReady = true;
						}
						else if( isEOL( nextLook ) )
						{
							tkn.type = T_EOR;
							tkn.isReady = true;
						}
						else if( isEOF( nextLook ) )
						{
							// End of input right after a closing encapsulator ends the record as
							// T_EOR; the next getNextLine() call then reports end of input.
							tkn.type = T_EOR;
							tkn.isReady = true;
						}
						else if( isWhitespace( nextLook ) )
						{
							//do nothing, just continue
						}
						else
						{
							// Only whitespace may follow a closing encapsulator before the
							// delimiter or line end, so "a"b fails here.
							throw new IOException( "line " + getLineNumber() + " invalid char " + (char )nextLook );
						}
						//skip on to the next token
						c = input.read();
					}
				}
			}
			else if( isEOF( c ) )
			{
				// A quoted field still open at end of input is an error; the message gives the
				// line where the field started.
				throw new IOException( "startline " + startLineNumber + " eof reached before token finished" );
			}
			else
			{
				tkn.content.append( (char )c );
			}

			//move on to the next char
			if( !tkn.isReady )
			{
				c = input.read();
			}
		}

		return tkn;
	}

	/**
	 * Parse the simple token
	 *
	 * @param tkn      an existing Token object to use
	 * @param firstChar the first character in the token
	 *
	 * @return the next token found
	 * @throws IOException on stream access error
	 */
	private Token simpleTokenParsing( Token tkn, int firstChar ) throws IOException
	{
		// Strategy is to accumulate the non-ignorable characters (buffer) and then ignore insignificant trailing whitespace before a delimiter.
		final int c = firstChar;
		buffer.clear();

		int nextChar = c;

		while( !tkn.isReady )
		{
			// end of record
			if( isEOL( nextChar ) )
			{
				tkn.type = T_EOR;
				tkn.isReady = true;
			}
			// if end of stream occurs after any simple token, hope to get it as a good one
			else if( isEOF( nextChar ) )
			{
				tkn.type = T_EOF;
				tkn.isReady = true;
			}
			else if( nextChar == strategy.getDelimiter() )
			{
				// end of token
				tkn.type = T_TOKEN;
				tkn.isReady = true;
			}
			else if( ( nextChar == '\\' ) && strategy.isUnicodeEscInterpretationEnabled() && ( input.lookAhead() == 'u' ) )
			{
				// interpret unicode escaped chars (like \u0070 -> p)
				tkn.content.append( (char )unicodeEscapeParsing( nextChar ) );
			}
			else if( isWhitespace( nextChar ) )
			{
				// ignore trailing whitespace
				if( tkn.content.length() > 0 )
				{
					// Whitespace is held back and written only when a non-whitespace character
					// follows, so "  a b  ," yields "a b".
					buffer.append( (char )nextChar );
				}
			}
			else
			{
				// prepend any whitespace that was inside the token and then append this next character
				if( buffer.length() > 0 )
				{
					tkn.content.append( buffer );
					buffer.clear();
				}

				tkn.content.append( (char )nextChar );
			}

			if( !tkn.isReady )
			{
				// The terminating delimiter or line break is already consumed when the loop ends,
				// so the next token starts after it.
				nextChar = input.read();
			}
		}

		return tkn;
	}

	/**
	 * Decodes Unicode escapes. Interpretation of such escapes can be disabled/enabled through the strategy's
	 * interpretUnicodeEscapes property. The Java parser interprets Unicode escape sequences during its preparse step
	 * and this implementation covers this behaviour by using the same syntax: a backslash, followed by the letter u,
	 * followed by four hexadecimal digits encoding the Unicode code unit in question.
	 *
	 * @throws IOException if the 4 following bytes can't be parsed to a hexadecimal number between 0x0000 and 0xFFFF
	 */
	private int unicodeEscapeParsing( int lastChar ) throws IOException
	{
		int code_point;
		code_point = 0;

		// Skips the 'u' already seen through lookAhead(); the four characters after it must be hex
		// digits.
		input.read(); // u is skipped

		code.clear();

		try
		{
			for( int i = 0; i < 4; i++ )
			{
				int c = input.read();

				if( isEOF( c ) || isEOL( c ) )
				{
					throw new NumberFormatException( "invalid number" );
				}

				code.append( (char )c );
			}

			// For example, "0041" parses to 65, which callers cast to 'A'.
			code_point = Integer.parseInt( code.toString(), 16 );
		}
		catch( NumberFormatException e )
		{
			throw new IOException( "line " + getLineNumber() + " wrong unicode escape sequence found " + code.toString() + "'"
					+ e.toString() );
		}

		return code_point;
	}

	/**
	 * gets the line number
	 *
	 * @return the current line number
	 */
	public int getLineNumber()
	{
		return input.getLineNumber();
	}

	public String getSystemId()
	{
		return ( systemId );
	}

	public int getLineCount() throws IOException, FileNotFoundException, URISyntaxException
	{
		int ret = 0;

		String systemId = getSystemId();

		if( systemId != null )
		{
			// systemId must be an absolute file: URI; otherwise the File constructor throws
			// IllegalArgumentException.
			URI uri = new URI( systemId );
			File f = new File( uri );
			FileInputStream fis = new FileInputStream( f );
			InputStreamReader isr = new InputStreamReader( fis );
			BufferedReader br = new BufferedReader( isr );

			// Counts lines in a separate pass with the default charset, independent of the
			// parser's position. A final line without a line break is counted too, and 0 is
			// returned when no system id is set.
			while( br.readLine() != null )
			{
				ret++;
			}

			br.close();
		}

		return ret;
	}

	/**
	 * Is this character the EOF?
	 *
	 * @param  c the character as an int
	 * @return <tt>true</tt> if the end of stream has been reached, <tt>false</tt> otherwise
	 */
	private boolean isEOF( int c )
	{
		return c == -1;
	}

	/**
	 * Is it an end of line (newline, or carriage return followed by newline)?
	 *
	 * @param  c the character as an int
	 * @return <tt>true</tt> if the character ends a line, <tt>false</tt> otherwise
	 * @throws IOException if an error in the underlying stream occurs
	 */
	private boolean isEOL( int c ) throws IOException
	{
		// A '\r' followed by '\n' is consumed as one line end; a lone '\r' is not a line end.
		if( ( c == '\r' ) && ( input.lookAhead() == '\n' ) )
		{
			// throw away newline so that it isn't encountered the next time
			// the stream is accessed
			c = input.read();
		}

		return ( c == '\n' );
	}

	/**
	 * Is this character whitespace?
	 *
	 * @param  c the character as an int
	 * @return <tt>true</tt> if the character is whitespace, <tt>false</tt> otherwise
	 */
	private boolean isWhitespace( int c )
	{
		return ( Character.isWhitespace( (char )c ) && ( c != strategy.getDelimiter() ) );
	}

	/**
	 * the main method for manual debugging
	 */
	public static void main( String[] args )
	{

		try
		{
			FileInputStream in = new FileInputStream( new File( "/Users/example/Desktop/undefined_character.csv" ) );
			java.io.BufferedInputStream bis = new java.io.BufferedInputStream( in );
			bis.mark( 0 );
			CSV_strategy strategy = new CSV_strategy( bis );

			bis.reset();
			csvParser = new CSV_parser( bis, strategy );
			String[] lines;

			while( ( lines = csvParser.getNextLine() ) != null )
			{

				if( lines == EMPTY_STRING_ARRAY )
				{
					continue;
				}

				for( String line : lines )
				{
					System.out.print( line );
					System.out.print( " | " );
				}
				System.out.println();
			}

			System.out.println( "finish reading" );

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}

	/**
	 * a simple struct used for storing information about what is parsed from a stream.
	 */
	public static class Token
	{
		/** token types. */
		int type = -1;

		/** token content. */
		CharBuffer content = new CharBuffer( INITIAL_LENGTH );

		/** token ready status */
		boolean isReady;

		/** resets the token to reuse it */
		Token reset()
		{
			this.content.clear();
			this.type = CSV_parser.T_INVALID;
			this.isReady = false;
			return this;
		}

		@Override
		public Token clone()
		{
			Token clone = new Token();

			clone.type = this.type;
			clone.isReady = this.isReady;
			// The clone shares the content buffer, so clearing or appending on either changes
			// both.
			clone.content = this.content;
			return clone;
		}
	}
}
