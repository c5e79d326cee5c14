/*
 * Records which elements are open and hands every SAX event to each registered path matcher before
 * passing it on to the superclass, so matchers always see an event before any back end does.
 * startDocument clears the element path and the root QName and resets every matcher, so one
 * handler can parse several documents in turn. The root element's QName is captured from the first
 * startElement only.
 */
package managed_data;

import fad.xml.sax.XML_sax_event_receiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/// A SAX handler that hands the events to its path matchers (and on to its back ends), keeping the
/// path of the open elements.
public class Matching_sax_handler extends XML_sax_event_receiver
{
	private final List<Simple_xpath_matcher> matchers = new ArrayList<>();
	/**
	 * Each entry is {namespace uri, with "" for null, local name, qName}, and the list runs from
	 * the root to the current element; matchers get this live list itself, not a copy.
	 */
	private final List<String[]> element_path = new ArrayList<>();
	/// the root element, once it has started
	protected Optional<QName> documentElementQNameOptional = Optional.empty();

	public Matching_sax_handler()
	{
	}

	public Matching_sax_handler(Simple_xpath_matcher... matchers)
	{
		Collections.addAll(this.matchers, matchers);
	}

	public void add_matcher(Simple_xpath_matcher matcher)
	{
		matchers.add(matcher);
	}

	@Override
	public void startDocument() throws SAXException
	{
		element_path.clear();
		documentElementQNameOptional = Optional.empty();
		for ( Simple_xpath_matcher matcher : matchers )
			matcher.reset();
		super.startDocument();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		for ( Simple_xpath_matcher matcher : matchers )
			matcher.startPrefixMapping(prefix, uri);
		super.startPrefixMapping(prefix, uri);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Without a localName, as from a parser that is not namespace aware, the part of the qName
		// after the first colon is used: "ima:Person" gives "Person".
		String local = localName == null || localName.isEmpty() ? local_part(qName) : localName;
		if ( !documentElementQNameOptional.isPresent() )
			documentElementQNameOptional = Optional.of(new QName(uri == null ? "" : uri, local));
		element_path.add(new String[]{uri == null ? "" : uri, local, qName});
		for ( Simple_xpath_matcher matcher : matchers )
			matcher.start_element(element_path, uri, local, qName, attributes);
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		for ( Simple_xpath_matcher matcher : matchers )
			matcher.characters_event(ch, start, length);
		super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Depth is taken before the entry is removed, so matchers see the ending element still
		// counted; the root element ends at depth 1.
		int depth = element_path.size();
		String local = localName == null || localName.isEmpty() ? local_part(qName) : localName;
		for ( Simple_xpath_matcher matcher : matchers )
			matcher.end_element(depth, uri, local, qName);
		// Guards against an end event that had no matching start, which would otherwise remove at
		// index -1.
		if ( depth > 0 )
			element_path.remove(depth - 1);
		super.endElement(uri, localName, qName);
	}

	private static String local_part(String qName)
	{
		int colon = qName.indexOf(':');
		return colon >= 0 ? qName.substring(colon + 1) : qName;
	}
}
