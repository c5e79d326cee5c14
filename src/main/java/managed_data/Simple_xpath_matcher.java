package managed_data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Matches a simple absolute path ("/Person/Name", "/*&#47;References/Reference/@id",
 * "/soap:Envelope/soap:Body" with a prefix map) against the SAX events that a
 * Matching_sax_handler hands on. An element path reports the text of each matching element
 * (matchText), an attribute path the value of the attribute of each matching element
 * (matchAttribute). With a DomMatcher, the markup inside each matching element goes to it.
 */
public class Simple_xpath_matcher
{
	/// the attributes of a matched element, kept beyond the SAX event
	public static class Attribute_set extends AttributesImpl
	{
		public Attribute_set(Attributes attributes)
		{
			super(attributes);
		}
	}

	/// receives the markup inside a matched element as text (domString); level is 1 inside the
	/// matched element and grows with each open element below it. Each element directly inside
	/// the matched one carries the namespace declarations in scope, so that it reads on its own.
	public static class DomMatcher
	{
		protected final StringBuilder domString = new StringBuilder();
		protected int level = 1;
		private final java.util.Map<String, String> in_scope = new java.util.LinkedHashMap<>();
		/// declared since the last start tag: deeper elements carry the declarations made on them
		private final java.util.Map<String, String> declared = new java.util.LinkedHashMap<>();

		protected DomMatcher()
		{
		}

		void namespace(String prefix, String uri)
		{
			in_scope.put(prefix, uri);
			declared.put(prefix, uri);
		}

		protected void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			domString.append('<').append(qName);
			for ( java.util.Map.Entry<String, String> ns : (level == 1 ? in_scope : declared).entrySet() )
				domString.append(ns.getKey().isEmpty() ? " xmlns" : " xmlns:" + ns.getKey())
					.append("=\"").append(escape(ns.getValue())).append('"');
			declared.clear();
			for ( int i = 0; i < attributes.getLength(); i++ )
				if ( !attributes.getQName(i).startsWith("xmlns") )
					domString.append(' ').append(attributes.getQName(i)).append("=\"").append(escape(attributes.getValue(i))).append('"');
			domString.append('>');
			level++;
		}

		protected void characters(char[] ch, int start, int length)
		{
			domString.append(escape(new String(ch, start, length)));
		}

		protected void endElement(String uri, String localName, String qName)
		{
			domString.append("</").append(qName).append('>');
			level--;
		}

		private static String escape(String s)
		{
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	private final String path;
	private final List<String> steps;
	private final String attribute;
	private final Map<String, String> namespaces;
	private final DomMatcher dom_matcher;
	private String value;
	/// depth (in the handler's stack) of the element being matched, or -1
	private int matched_depth = -1;
	private StringBuilder text;
	private Attribute_set matched_attributes;
	private String matched_uri, matched_local_name;

	public Simple_xpath_matcher()
	{
		this(null, Collections.emptyMap(), null);
	}

	public Simple_xpath_matcher(String path)
	{
		this(path, Collections.emptyMap(), null);
	}

	public Simple_xpath_matcher(String path, Map<String, String> namespaces, DomMatcher dom_matcher)
	{
		this.path = path;
		this.namespaces = namespaces;
		this.dom_matcher = dom_matcher;
		List<String> parts = new ArrayList<>();
		String attr = null;
		if ( path != null )
		{
			for ( String part : path.split("/") )
			{
				if ( part.isEmpty() )
					continue;
				if ( part.startsWith("@") )
					attr = part.substring(1);
				else
					parts.add(part);
			}
		}
		this.steps = parts;
		this.attribute = attr;
	}

	public String getPath()
	{
		return path;
	}

	/// the last value matched (element text or attribute value), or null
	public String getValue()
	{
		return value;
	}

	/// true if the element at the given path (uris and local names from the root) matches
	protected boolean matches(List<String[]> element_path, Attributes attributes)
	{
		if ( element_path.size() != steps.size() )
			return false;
		for ( int i = 0; i < steps.size(); i++ )
			if ( !step_matches(steps.get(i), element_path.get(i)) )
				return false;
		return true;
	}

	private boolean step_matches(String step, String[] element)
	{
		if ( step.equals("*") )
			return true;
		int colon = step.indexOf(':');
		if ( colon > 0 )
		{
			String uri = namespaces.get(step.substring(0, colon));
			return step.substring(colon + 1).equals(element[1]) && (uri == null || uri.equals(element[0]));
		}
		return step.equals(element[1]) || step.equals(element[2]);
	}

	void startPrefixMapping(String prefix, String uri)
	{
		if ( dom_matcher != null )
			dom_matcher.namespace(prefix, uri);
	}

	/// element_path holds {uri, local name, qName} of the open elements, the new one last
	void start_element(List<String[]> element_path, String uri, String localName, String qName, Attributes attributes)
	{
		if ( matched_depth >= 0 )
		{
			if ( dom_matcher != null )
				dom_matcher.startElement(uri, localName, qName, attributes);
			return;
		}
		if ( path == null || !matches(element_path, attributes) )
			return;
		if ( attribute != null )
		{
			int index = attribute.equals("*") ? 0 : attributes.getIndex(attribute);
			if ( index < 0 )
				index = find_local(attributes, attribute);
			if ( index >= 0 && index < attributes.getLength() )
			{
				value = attributes.getValue(index);
				matchAttribute(attributes, attributes.getURI(index), attributes.getLocalName(index), value);
			}
			return;
		}
		matched_depth = element_path.size();
		matched_uri = uri;
		matched_local_name = localName;
		matched_attributes = new Attribute_set(attributes);
		text = new StringBuilder();
	}

	private static int find_local(Attributes attributes, String name)
	{
		for ( int i = 0; i < attributes.getLength(); i++ )
			if ( name.equals(attributes.getLocalName(i)) )
				return i;
		return -1;
	}

	void characters_event(char[] ch, int start, int length)
	{
		if ( matched_depth < 0 )
			return;
		if ( dom_matcher != null )
			dom_matcher.characters(ch, start, length);
		characters(ch, start, length);
	}

	/// character data inside a matched element; collected as its text
	protected void characters(char[] ch, int start, int length)
	{
		if ( text != null )
			text.append(ch, start, length);
	}

	void end_element(int depth, String uri, String localName, String qName)
	{
		if ( matched_depth < 0 )
			return;
		if ( depth > matched_depth )
		{
			if ( dom_matcher != null )
				dom_matcher.endElement(uri, localName, qName);
			return;
		}
		matched_depth = -1;
		value = text.toString();
		matchText(matched_uri, matched_local_name, matched_attributes, value);
		text = null;
	}

	/// the text of a matched element, at its end
	protected void matchText(String namespaceURI, String localName, Attribute_set attributes, CharSequence text)
	{
	}

	/// the value of the matched attribute, at the start of its element
	protected void matchAttribute(Attributes attributes, String namespaceURI, String localName, String value)
	{
	}

	void reset()
	{
		matched_depth = -1;
		text = null;
	}
}
