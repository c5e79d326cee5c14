/*
 * Implements Memento on a DOM element: each instance wraps one Element, and child mementos wrap
 * child elements of the same Document, so a write through a child changes the parent's tree. The
 * public constructor starts a new document with the element as its root. read parses XML text and
 * wraps its root, and save and toXml serialize the wrapped element with indentation. Children are
 * found by scanning element children in document order, matching the tag name, the id attribute or
 * both. Values are attributes stored as strings and parsed on read, giving null or the default for
 * absent or unparsable text.
 */
package fad.swingXt;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A {@link Memento} kept as an XML element: its type is the element name, its id the attribute
 * "id", its values further attributes and its children child elements. It is read from and
 * written to XML text, e.g. {@code <application id="ima"><window id="main" width="800"/></application>}.
 */
public class XML_memento implements Memento {

	private static final String ID = "id";

	/**
	 * Wrappers are made anew on each lookup, so two mementos for the same child are distinct
	 * objects that share one node's state.
	 */
	private final Element element;

	public XML_memento(String type, String id) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			element = doc.createElement(type);
			// A null id leaves the attribute out, so getId later returns null for this memento.
			if (id != null)
				element.setAttribute(ID, id);
			doc.appendChild(element);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private XML_memento(Element element) {
		this.element = element;
	}

	/** Reads the memento the XML source holds. */
	public static XML_memento read(InputSource source) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			Document doc = f.newDocumentBuilder().parse(source);
			// Only the root element is kept; createChild reaches its Document through
			// getOwnerDocument.
			return new XML_memento(doc.getDocumentElement());
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup errors and syntax errors both become IOException, with the cause kept,
			// so callers handle one checked type.
			throw new IOException("Memento nicht lesbar: " + e.getMessage(), e);
		}
	}

	public void save(Writer writer) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Only the wrapped element's subtree is written, so saving a child memento gives that
			// child's XML alone.
			t.transform(new DOMSource(element), new StreamResult(writer));
			writer.flush();
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	public String toXml() {
		StringWriter w = new StringWriter();
		try {
			save(w);
		} catch (IOException e) {
			// StringWriter itself does not fail on write, so an exception here comes from a
			// transformer error that save wrapped.
			throw new IllegalStateException(e);
		}
		return w.toString();
	}

	// ------------------------------------------------------------------ children

	private List<Element> children() {
		// The list is a snapshot. The removal loops below iterate over it while detaching nodes,
		// which a walk along getNextSibling on the live tree would cut short.
		List<Element> list = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	@Override
	public Memento createChild(String type) {
		Element child = element.getOwnerDocument().createElement(type);
		element.appendChild(child);
		return new XML_memento(child);
	}

	@Override
	public Memento createChild(String type, String id) {
		XML_memento child = (XML_memento) createChild(type);
		if (id != null)
			child.element.setAttribute(ID, id);
		return child;
	}

	@Override
	public void remove(String type) {
		// Every child with the tag is removed, not only the first.
		for (Element e : children())
			if (e.getTagName().equals(type))
				element.removeChild(e);
	}

	@Override
	public void removeChild(String type, String id) {
		// A null id removes nothing, since the id test fails for every child.
		for (Element e : children())
			if (e.getTagName().equals(type) && id != null && id.equals(e.getAttribute(ID)))
				element.removeChild(e);
	}

	/** Removes the child named by "type/id", or by its id alone. */
	@Override
	public void removeChild(String url) {
		// Only the first slash splits: "window/main" removes children tagged window with id main,
		// and "a/b/c" looks for tag a with id "b/c". Without a slash, "main" removes every child
		// whose id is main, whatever its tag.
		int slash = url.indexOf('/');
		if (slash >= 0) {
			removeChild(url.substring(0, slash), url.substring(slash + 1));
			return;
		}
		for (Element e : children())
			if (url.equals(e.getAttribute(ID)))
				element.removeChild(e);
	}

	@Override
	public String getId() {
		// DOM's getAttribute gives an empty string for a missing attribute; hasAttribute keeps
		// absent apart from empty.
		return element.hasAttribute(ID) ? element.getAttribute(ID) : null;
	}

	@Override
	public String getType() {
		return element.getTagName();
	}

	/** The first child with the id, else the first of the type. */
	@Override
	public Memento getChild(String idOrType) {
		// An id match wins even over an earlier child with that tag. With children window
		// id="main" and main, getChild("main") returns the window.
		Memento byId = getChildById(idOrType);
		if (byId != null)
			return byId;
		for (Element e : children())
			if (e.getTagName().equals(idOrType))
				return new XML_memento(e);
		return null;
	}

	@Override
	public Memento getChild(String idOrType, boolean create) {
		Memento m = getChild(idOrType);
		// A child created here takes idOrType as its tag and gets no id attribute.
		return m == null && create ? createChild(idOrType) : m;
	}

	@Override
	public Memento getChildById(String id) {
		for (Element e : children())
			if (id != null && e.hasAttribute(ID) && id.equals(e.getAttribute(ID)))
				return new XML_memento(e);
		return null;
	}

	@Override
	public Memento getChildById(String id, boolean create) {
		Memento m = getChildById(id);
		// A created child uses the id as both tag and id attribute, so a later getChild(id) finds
		// it either way. An id that is not a valid XML name makes createElement throw a
		// DOMException.
		return m == null && create ? createChild(id, id) : m;
	}

	@Override
	public Memento getChildById(String type, String id) {
		for (Element e : children())
			if (e.getTagName().equals(type) && id != null && id.equals(e.getAttribute(ID)))
				return new XML_memento(e);
		return null;
	}

	@Override
	public Memento getChildById(String type, String id, boolean create) {
		Memento m = getChildById(type, id);
		return m == null && create ? createChild(type, id) : m;
	}

	@Override
	public Memento[] getChildMemento() {
		List<Element> list = children();
		Memento[] result = new Memento[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new XML_memento(list.get(i));
		return result;
	}

	// ------------------------------------------------------------------ values

	@Override
	public void putString(String key, String value) {
		// Null removes the attribute, so a later getString returns null rather than an old value.
		if (value == null)
			element.removeAttribute(key);
		else
			element.setAttribute(key, value);
	}

	@Override
	public String getString(String key) {
		return element.hasAttribute(key) ? element.getAttribute(key) : null;
	}

	@Override
	public void putInteger(String key, int value) {
		putString(key, Integer.toString(value));
	}

	@Override
	public void putLong(String key, long value) {
		putString(key, Long.toString(value));
	}

	@Override
	public Integer getInteger(String key) {
		return getInteger(key, null);
	}

	@Override
	public Integer getInteger(String key, Integer defaultValue) {
		String s = getString(key);
		try {
			// Surrounding whitespace is trimmed, so " 800 " reads as 800, while "800px" falls back
			// to the default.
			return s == null ? defaultValue : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public void putFloat(String key, float value) {
		putString(key, Float.toString(value));
	}

	@Override
	public Float getFloat(String key) {
		// There is no default variant for floats; an absent or unparsable value gives null.
		String s = getString(key);
		try {
			return s == null ? null : Float.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void putBoolean(String key, boolean value) {
		putString(key, Boolean.toString(value));
	}

	@Override
	public Boolean getBoolean(String key) {
		String s = getString(key);
		// Boolean.valueOf is true only for "true" in any letter case, so any other stored text
		// reads as false, never as null.
		return s == null ? null : Boolean.valueOf(s.trim());
	}

	@Override
	public Long getLong(String key) {
		String s = getString(key);
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void putDouble(String key, double value) {
		putString(key, Double.toString(value));
	}

	@Override
	public Double getDouble(String key) {
		String s = getString(key);
		try {
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
