package ixrerix;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML text to a Writer, element by element. Text and attribute values are escaped; a start
 * tag stays open for attributes until content or its end follows, and an element without content
 * is closed as an empty-element tag.
 */
public class XML_writer
{
	private final Writer out;
	private final Deque<String> open_elements = new ArrayDeque<>();
	private String encoding = Xml.standardEncoding;
	/** The start tag of the innermost element still takes attributes. */
	private boolean in_start_tag;
	/** Inside writeStartAttribute .. writeEndAttribute. */
	private boolean in_attribute;

	public XML_writer() { this(new StringWriter()); }

	public XML_writer(Writer out) { this.out = out; }

	public Writer writer_backend() { return out; }

	/** The encoding named in the XML declaration. */
	public void setEncoding(String encoding) { this.encoding = encoding; }

	/** Starts a new document: nothing is written. */
	public void writeStartDocument()
	{
		open_elements.clear();
		in_start_tag = in_attribute = false;
	}

	/** Starts a new document, with an XML declaration when xml_decl is set. */
	public void writeStartDocument(boolean xml_decl) throws IOException
	{
		writeStartDocument();
		if (xml_decl)
			writeXMLDeclaration();
	}

	public void writeXMLDeclaration() throws IOException
	{
		out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
	}

	public void writeStartElement(String name) throws IOException
	{
		close_start_tag();
		out.write('<');
		out.write(name);
		open_elements.push(name);
		in_start_tag = true;
	}

	public void writeEndElement() throws IOException
	{
		if (in_attribute)
			writeEndAttribute();
		String name = open_elements.pop();
		if (in_start_tag)
		{
			out.write("/>");
			in_start_tag = false;
		}
		else
		{
			out.write("</");
			out.write(name);
			out.write('>');
		}
	}

	public void writeElementString(String name, String value) throws IOException
	{
		writeStartElement(name);
		writeString(value);
		writeEndElement();
	}

	public void writeAttributeString(String name, String value) throws IOException
	{
		writeStartAttribute(name);
		writeString(value);
		writeEndAttribute();
	}

	public void writeStartAttribute(String name) throws IOException
	{
		if (!in_start_tag)
			throw new IllegalStateException("attribute " + name + " outside a start tag");
		out.write(' ');
		out.write(name);
		out.write("=\"");
		in_attribute = true;
	}

	public void writeEndAttribute() throws IOException
	{
		out.write('"');
		in_attribute = false;
	}

	/**
	 * Writes text (or, between writeStartAttribute and writeEndAttribute, an attribute value); no
	 * text leaves an element empty.
	 */
	public void writeString(String text) throws IOException
	{
		if (in_attribute)
		{
			if (text != null)
				out.write(escape(text, true));
			return;
		}
		if (text == null || text.isEmpty())
			return;
		close_start_tag();
		out.write(escape(text, false));
	}

	public void writeString(long value) throws IOException { writeString(String.valueOf(value)); }

	/** Writes XML text as it is; a leading XML declaration is left out. */
	public void write_xml_string(String xml) throws IOException
	{
		close_start_tag();
		if (xml == null)
			return;
		if (xml.startsWith("<?xml"))
		{
			int end = xml.indexOf("?>");
			if (end >= 0)
				xml = xml.substring(end + 2);
		}
		out.write(xml);
	}

	/** Ends all elements still open and closes the writer. */
	public void close() throws IOException
	{
		while (!open_elements.isEmpty())
			writeEndElement();
		out.close();
	}

	public void flush() throws IOException { out.flush(); }

	@Override public String toString() { return out.toString(); }

	private void close_start_tag() throws IOException
	{
		if (in_attribute)
			writeEndAttribute();
		if (in_start_tag)
		{
			out.write('>');
			in_start_tag = false;
		}
	}

	private static String escape(String text, boolean attribute)
	{
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			String entity = switch (c)
			{
				case '&' -> "&amp;";
				case '<' -> "&lt;";
				case '>' -> "&gt;";
				case '"' -> attribute ? "&quot;" : null;
				case '\n' -> attribute ? "&#10;" : null;
				case '\r' -> "&#13;";
				case '\t' -> attribute ? "&#9;" : null;
				default -> null;
			};
			if (entity != null && sb == null)
				sb = new StringBuilder(text.length() + 16).append(text, 0, i);
			if (sb != null)
			{
				if (entity != null) sb.append(entity);
				else sb.append(c);
			}
		}
		return sb == null ? text : sb.toString();
	}
}
