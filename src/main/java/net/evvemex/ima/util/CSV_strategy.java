package net.evvemex.ima.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This Strategy defines the characteristics of the parsing: the delimiter, the encapsulator, the comment start character and whether unicode escapes are interpreted.
 * They can be given or detected from the first lines of the data.
 * <p/>
 * If an encapsulator character is indicated then care must be taken to put the encapsulator character into every field, or not put it into every field. Most parsers should blend the two possibilities
 * within the same document seamlessly, but don't trust them. For example for the following entry <br>
 * 'wer','34','345<br>
 * this will resolve correctly. However for this entry <br>
 * wer','34','345<br>
 * the parser may take two fields even through just one is correct. <br>
 *
 * @see CSV_parser
 */
public class CSV_strategy
{
	/** the delimiter to use. */
	private char delimiter;

	/** the quotation mark to use. */
	private final char encapsulator;

	/** the character to indicate a comment. */
	private final char commentStart;

	/** should unicode sequences be interpreted? */
	private final boolean interpretUnicodeEscapes;

	/** constant representing disabled comments. */
	public static final char COMMENTS_DISABLED = (char )0;

	/** number of lines to read */
	private static final int NUMBER_OF_LINES_TO_READ = 20;

	/** guessing percentage */
	private static final int GUESS_DEL_PERCENTAGE = 80;

	/**
	 * CTOR This ctor will attempt to determine the characteristics of the CSV file by reading the first 20 records.<br/>
	 * The encapsulator and the delimiter are detected, comments are not used and unicode escapes are not interpreted.
	 */
	public CSV_strategy( BufferedInputStream in )
	{
		// Detection order is the encapsulator first, then the delimiter next to it or, without an
		// encapsulator, by counting. guess_delimiter runs only when that gives '\0', and zero
		// means not found.
		List first_twenty = get_first_twenty_lines( in );

		encapsulator = detect_encapsulator( first_twenty );

		if( encapsulator != 0 )
		{
			delimiter = detect_delimiter_with_encapsulator( first_twenty, encapsulator );
		}
		else
		{
			delimiter = detect_delimiter_by_couting( first_twenty );
		}

		delimiter = ( delimiter != 0 ) ? delimiter : guess_delimiter( first_twenty );

		commentStart = COMMENTS_DISABLED;
		interpretUnicodeEscapes = false;
	}

	/**
	 * This initializes with given properties; unicode escapes are not interpreted.
	 *
	 * @param delimiter        character which separates fields.
	 * @param encapsulator     character which may encapsulate fields.
	 * @param commentStart     character which may indicate a comment at the beginning the line. If COMMENTS_DISABLED, comments are not used.
	 */
	public CSV_strategy( char delimiter, char encapsulator, char commentStart )
	{
		this( delimiter, encapsulator, commentStart, false );
	}

	/**
	 * This initializes with given properties;
	 *
	 * @param delimiter                character which separates fields.
	 * @param encapsulator             character which may encapsulate fields.
	 * @param commentStart             character which may indicate a comment at the beginning the line. If COMMENTS_DISABLED, comments are not used.
	 * @param interpretUnicodeEscapes  should unicode escaped chars be interpreted?
	 */
	public CSV_strategy( char delimiter, char encapsulator, char commentStart, boolean interpretUnicodeEscapes )
	{
		this.delimiter = delimiter;
		this.encapsulator = encapsulator;
		this.commentStart = commentStart;
		this.interpretUnicodeEscapes = interpretUnicodeEscapes;
	}

	/**
	 * gets the comment start character
	 */
	public char getCommentStart()
	{
		return commentStart;
	}

	/**
	 * should unicode escaped chars be interpreted?
	 */
	public boolean isUnicodeEscInterpretationEnabled()
	{
		return interpretUnicodeEscapes;
	}

	/** is commenting enabled?.
	 *
	 * @return boolean true if commenting is enabled = not equal to COMMENTS_DISABLED
	 */
	public boolean isCommentingEnabled()
	{
		return commentStart != COMMENTS_DISABLED;
	}

	/**
	 * gets the delimiter character
	 *
	 * @return delimiterCharacter
	 */
	public char getDelimiter()
	{
		return delimiter;
	}

	/**
	 * gets the encapsulator charactor
	 *
	 * @return encapsulatorCharacter
	 */
	public char getEncapsulator()
	{
		return encapsulator;
	}

	/**
	 * @param rows holds the records to read for detecting
	 * @return char encapsulator
	 */
	protected static char detect_encapsulator( List<String> rows )
	{
		// Takes the first " or ' found, scanning rows in order; returns 0 if neither occurs.
		char enc = 0;
		boolean found = false;

		for( int m = 0; m < rows.size() && !found; m++ )
		{
			for( int v = 0; v < rows.get( m ).length(); v++ )
			{
				if( rows.get( m ).charAt( v ) == '\"' || rows.get( m ).charAt( v ) == '\'' )
				{
					enc = rows.get( m ).charAt( v );

					found = true;
					break;
				}
			}
		}

		return enc;
	}

	/**
	 *
	 * @param rows holds the records to read for detecting
	 * @param encapsulator the detected encapsulator
	 * @return the delimiter character
	 */
	protected static char detect_delimiter_with_encapsulator( List<String> rows, char encapsulator )
	{
		char delim = '\0';
		char[] candidates = {',', ';', ':', '\t', ' ', '|'};
		// Once an encapsulator is seen at column 0, this flag stays set for all later rows, and
		// from then on the character after an encapsulator is used.
		boolean is_first_col = false;


		for( int i = 0; i < rows.size(); i++ )
		{
			for( int j = 0; j < rows.get( i ).length(); j++ )
			{
				if( rows.get( i ).charAt( j ) == encapsulator )
				{

					if( j == 0 )
					{
						is_first_col = true;
						continue;
					}

					// what is before encapsulator ?
					if( !is_first_col )
					{
						// This is the character before the encapsulator, such as ',' in a,"b". It
						// is checked against the candidates only after the scan.
						delim = rows.get( i ).charAt( j - 1 );
						break;
					}

					// what is after encapsulator ?
					if( j + 1 < rows.get( i ).length() )
					{
						for( char delimiter : candidates )
						{
							if( delimiter == rows.get( i ).charAt( j + 1 ) )
							{
								// For example, in "a";"b" the quote at column 0 sets the flag, and
								// the closing quote at column 2 is followed by ';'.
								delim = rows.get( i ).charAt( j + 1 );
								break;
							}
						}
					}

					if( delim != '\0' )
					{
						break;
					}
				}
			}

			if( delim != '\0' )
			{
				break;
			}
		}

		// accept only known delimiters

		boolean good_delim = false;

		for( int i = 0; i < candidates.length; i++ )
		{
			if( candidates[i] == delim )
			{
				good_delim = true;
				break;
			}
		}

		// A character next to the encapsulator that is not a candidate yields '\0', which makes
		// the constructor fall back to guess_delimiter.
		if( !good_delim )
		{
			return '\0';
		}

		return delim;

	}

	/**
	 * guess the delimiter char by the count of the candidates.
	 * @param rows holds the records to read for detecting
	 * @return char as delimiter
	 */
	protected static char detect_delimiter_by_couting( List<String> rows )
	{
		String[][] delims_count = new String[6][2]; // Array for different deliminter Array[deliminter,value]
		boolean loop_count = true; // Keep looping until next highest has been checked
		int counter_pos = -1; // Remember position
		int cur_highest; // holds the current highest for the delimitir count on the first item in record set
		boolean second_check = true;

		// initialize array
		delims_count[0][0] = ",";
		delims_count[1][0] = ";";
		delims_count[2][0] = ":";
		delims_count[3][0] = "\t";
		delims_count[4][0] = " ";
		delims_count[5][0] = "|";

		for( int u = 0; u < delims_count.length; u++ )
		{
			// Counts each candidate only in the first row, so at least one row is expected.
			delims_count[u][1] = String.valueOf( count_delimiter( rows.get( 0 ), delims_count[u][0].charAt( 0 ) ) );
		}

		List delim_pos = new ArrayList();

		do
		{
			cur_highest = 0;
			second_check = true;
			counter_pos = -1;

			for( int r = 0; r < delims_count.length; r++ )
			{
				// The comparison is strict, so on equal counts the earlier candidate in the list
				// wins; rejected candidates are skipped.
				if( ( !delim_pos.contains( r ) ) && ( cur_highest < Integer.parseInt( delims_count[r][1] ) ) )
				{
					cur_highest = Integer.parseInt( delims_count[r][1] );
					counter_pos = r;
				}
			}

			if( counter_pos >= 0 )
			{
				// A candidate is accepted only if every sampled row has exactly the first row's
				// count; "a;b;c" needs two semicolons in each row.
				second_check = verify_delimiter( rows, delims_count[counter_pos][0].charAt( 0 ), cur_highest );
				delim_pos.add( counter_pos );
			}

			if( second_check )
			{
				loop_count = false;
			}
			else
			{
				loop_count = true;
			}
		}	while( loop_count );

		// When every candidate with a nonzero count was rejected, cur_highest stays 0 and '\0' is
		// returned.
		return ( cur_highest == 0 ) ? '\0' : String.valueOf( delims_count[counter_pos][0] ).charAt( 0 );
	}


	/** verify it
	 * @param rows holds the records to read for detecting
	 * @param curdelim the delimiter to verify
	 * @param count the expected count of the delimiter in every row
	 *
	 * @return boolean true if verified, false otherwise
	 */
	protected static boolean verify_delimiter( List<String> rows, char curdelim, int count )
	{
		int cur_item = 0;

		for( int i = rows.size() - 1; i >= 0; i-- )
		{
			cur_item = Integer.parseInt( String.valueOf( count_delimiter( rows.get( i ), curdelim ) ) );
			if( cur_item != count )
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * counts the number of instances of delim on string s
	 *
	 * @param s the string to search
	 * @param delim the character to count
	 *
	 * @return the amount of occurrences of delim on string s
	 */
	protected static int count_delimiter( String s, char delim )
	{
		int count = 0;
		char c = 0;

		for( int d = 0; d < s.length(); d++ )
		{
			c = s.charAt( d );
			if( c == delim )
			{
				count++;
			}
		}

		return count;
	}


	//get the first 20 lines for detecting
	protected static List<String> get_first_twenty_lines( InputStream is )
	{

		String buffer = "";
		int liner = 0;
		List lines = new ArrayList();
		lines.add( buffer );

		try
		{
			InputStreamReader isr = new InputStreamReader( is );

			BufferedReader bfr = new BufferedReader( isr );

			int readChar;

			while( ( readChar = bfr.read() ) != -1 )
			{
				// if not reach the end of line
				if( readChar != '\n' && readChar != '\r' )
				{
					lines.set( liner, (String )lines.get( liner ) + ( (char )readChar ) );
					continue;
				}
				else
				{
					// A row ends only at the last of a run of '\r' or '\n' characters, so CRLF and
					// blank lines close one row. A break directly before end of input adds no row.
					bfr.mark( 1 );
					readChar = bfr.read();
					if( readChar == '\n' || readChar == '\r' || ( readChar == -1 ) ) // handle the case such as \r\n
					{
						bfr.reset();
						continue;
					}
					else
					{
						bfr.reset();
					}
				}

				// drop the first line if it is empty
				if( ( (String )lines.get( 0 ) ).equals( "" ) )
				{
					// Only the very first row is checked; the decrement keeps liner pointing at
					// the last row.
					lines.remove( 0 );
					--liner;
				}

				// Stops after 20 rows, but the BufferedReader may have read further ahead, so the
				// caller has to rewind the stream.
				if( ++liner >= NUMBER_OF_LINES_TO_READ )
				{
					break;
				}

				lines.add( "" );
			}

		}
		catch( Exception e )
		{
			// Read errors are printed, and the rows read so far are returned.
			e.printStackTrace();
		}

		return lines;
	}


	/**
	 * Guess the delimiter from 20 records by detecting char count.
	 *
	 * @param rows holds the records to read for detecting
	 * @return the delimiter found in at least 80 percent of the rows with the same count, or '\0'
	 */
	protected static char guess_delimiter( List<String> rows )
	{
		char[] candidates = {',', ';', ':', '\t', ' ', '|'};

		for( int i = 0; i < candidates.length; i++ )
		{
			char candidate = candidates[i];
			int prev_count = -1;
			int count = 0;
			int consistent_counts = 0;

			for( int j = 0; j < rows.size(); j++ )
			{
				String line = rows.get( j );
				count = count_delimiter( line, candidate );
				// Counting stops at the first row without the candidate, so that row and all later
				// ones count as inconsistent.
				if( count == 0 )
				{
					break;
				}
				if( j == 0 )
				{
					prev_count = count;
				}

				if( prev_count == count )
				{
					consistent_counts++;
				}
			}

			// The multiplication comes first. With 20 rows 16 consistent rows are needed; with 3
			// rows, 3 are needed and give 100. An empty list divides
			// by zero.
			int consistent_percent = ( 100 * consistent_counts ) / rows.size();

			if( consistent_percent >= GUESS_DEL_PERCENTAGE )
			{
				return candidate;
			}
		}

		return 0;
	}
} //end of CSV_strategy
