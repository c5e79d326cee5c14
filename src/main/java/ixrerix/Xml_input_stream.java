package ixrerix;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML byte stream that tells its encoding: from a byte order mark, else from the encoding of
 * its XML declaration, else the default (UTF-8 as XML has it, or the one given). Reading it
 * yields all bytes, the mark and the declaration included.
 */
public class Xml_input_stream extends BufferedInputStream
{
	private static final int PROLOG_SIZE = 1024;
	private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

	private final Charset default_encoding;
	private Charset encoding;

	public Xml_input_stream(InputStream in) { this(in, StandardCharsets.UTF_8.name()); }

	public Xml_input_stream(InputStream in, String default_encoding)
	{
		super(in, PROLOG_SIZE * 4);
		this.default_encoding = Charset.forName(default_encoding);
	}

	/** Looks at the first bytes once; the stream is left where it was. */
	public synchronized Charset encoding()
	{
		if (encoding == null)
		{
			try
			{
				mark(PROLOG_SIZE);
				byte[] head = new byte[PROLOG_SIZE];
				int n = 0, r;
				while (n < head.length && (r = read(head, n, head.length - n)) > 0)
					n += r;
				reset();
				encoding = detect(head, n);
			}
			catch (IOException e) { throw new UncheckedIOException(e); }
		}
		return encoding;
	}

	private Charset detect(byte[] b, int n)
	{
		if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
			return StandardCharsets.UTF_8;
		if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF)
			return StandardCharsets.UTF_16BE;
		if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)
			return StandardCharsets.UTF_16LE;
		// the declaration is ASCII in every encoding that has no byte order mark here
		Matcher m = ENCODING.matcher(new String(b, 0, n, StandardCharsets.ISO_8859_1));
		if (m.find())
		{
			try { return Charset.forName(m.group(1)); }
			catch (IllegalArgumentException e) { return default_encoding; }
		}
		return default_encoding;
	}
}
