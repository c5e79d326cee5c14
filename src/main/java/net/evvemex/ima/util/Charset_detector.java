package net.evvemex.ima.util;

import fad.app.error.Error_support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

public class Charset_detector
{

	/**
	 * detect
	 *
	 * @param source the file to examine
	 * @param encodings the candidate encodings
	 * @return the detected charset, or null if none was detected
	 */
	public Charset detect_charset( File source, String[] encodings )
	{

		UniversalDetector detector = new UniversalDetector( null );
		String charset;

		try( FileInputStream fis = new FileInputStream( source ) )
		{

			byte[] databuffer = new byte[512];
			int data_read;

			// Handing the data from the file over to the detector

			while( ( data_read = fis.read( databuffer ) ) > 0 && !detector.isDone() )
			{
				// Feeds 512-byte chunks until the file ends or the detector has decided.
				detector.handleData( databuffer, 0, data_read );
			}

			detector.dataEnd();
			charset = detector.getDetectedCharset();

		}
		catch( IOException e )
		{
			Error_support.report( e );
			// Read errors fall back to UTF-8, so for them this method does not return null.
			return java.nio.charset.Charset.forName( "UTF-8" );
		}

		if( charset != null )
		{
			// A detected name that the JVM does not support makes forName throw.
			return java.nio.charset.Charset.forName( charset );
		}

		return null;
	}


	/**
	 * @param source the file to examine
	 * @param def the charset to use if none is detected
	 * @return the detected charset
	 */
	public static Charset detect( File source, Charset def )
	{
		String[] encodings = new String[]{"US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-16"};
		Charset detected = new Charset_detector().detect_charset( source, encodings );
		return detected != null ? detected : def;
	}
}
