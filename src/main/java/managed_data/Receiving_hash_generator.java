package managed_data;

import fad.util.SystemUtil;
import fad.xml.AbstractContentHandler;

import java.util.Optional;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Receiving_hash_generator extends AbstractContentHandler
{
	public Optional<Long> generated_code()
	{
		// -1 is the unset marker. It is logged and returned as an empty Optional.
		if ( hash_code == -1 )
		{
			SystemUtil.logger.log(Level.SEVERE, "error: hash generation failed");
			return Optional.empty();
		}
		return Optional.of(hash_code);
	}

	private static final XXH64 xxhash = new XXH64(0L);
	long hash_code = -1;
	long content_code = -1;
	/// the code of the root element (name and attributes), joined with content_code into hash_code
	private long root_code = 0;
	/// the text of the current text node, collected across characters() calls
	private final StringBuilder text = new StringBuilder();

	void reset()
	{
		text.setLength(0);
		hash_code = -1;
		content_code = -1;
		root_code = 0;
		tag_number = 0;
	}


	public long generated_content_code()
	{
		return content_code;
	}

	private int tag_number = 0;

	/// Notification of the beginning of an element, including
	/// the attributes of that element. The root element is skipped.
	@Override
	public void startElement(String uri, String element_name, String qName, Attributes attrs)
		throws SAXException
	{
		flush_text();
		tag_number++;
		// Because these hashes are XOR-ed, element and attribute order does not matter, and two
		// identical contributions cancel out.
		long code = xxhash.hash(qName);
		for ( int i = 0; i < attrs.getLength(); i++ )
		{
			code ^= xxhash.hash(attrs.getQName(i));
			code ^= xxhash.hash(attrs.getValue(i));
		}
		// Elements are counted so that the root element contributes nothing to content_code.
		if ( tag_number == 1 )
			root_code = code;
		else
			content_code ^= code;
	}

	/// ends the current text node
	@Override
	public void endElement(String uri, String element_name, String qName)
		throws SAXException
	{
		flush_text();
	}

	/// the whole document's code: its root element and the content below it
	@Override
	public void endDocument()
	{
		flush_text();
		hash_code = root_code ^ content_code;
	}

	/// collects the character content below the root element until its text node ends
	@Override
	public void characters(char[] ch, int start, int len)
	{
		// Text at or before the root element is ignored.
		if ( tag_number <= 1 ) return;
		text.append(ch, start, len);
	}

	/// hashes the trimmed text of the collected text node, if any, and clears it
	private void flush_text()
	{
		if ( text.length() == 0 ) return;
		char[] ch = text.toString().toCharArray();
		text.setLength(0);
		int start = 0;
		// trim surrounding whitespace, then mix each character into content_code
		int endPointer = ch.length;
		// Every character up to and including ' ', such as space and control characters, counts as
		// whitespace.
		while ( start < endPointer && ch[start] <= ' ' )
		{
			start++;
		}
		while ( endPointer > start && ch[endPointer - 1] <= ' ' )
		{
			endPointer--;
		}

		if ( start >= endPointer )
		{
			return;
		}
		for ( int ix = start; ix < endPointer; ++ix )
		{
			// The mixing depends on character order. SAX may split one text node across several
			// calls; the pieces are collected first, so the whole node is trimmed and finalised once.
			content_code ^= (ch[ix] & 0xffffL) * 0x27D4EB2F165667C5L;
			content_code = Long.rotateLeft(content_code, 11) * 0x9E3779B185EBCA87L;
		}

		content_code = XXH64.fmix(content_code);
	}

}
