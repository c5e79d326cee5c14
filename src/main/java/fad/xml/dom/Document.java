/*
 * Deprecated document wrapper that parses XML from files, streams, readers or strings into a
 * backing tree, runs XSLT through XSL_transformer, and keeps a property map per wrapper object.
 * Its stored node may be either the document node or its root element, and getImplementation turns
 * either into the owning document for getRootElement, the transforms and the inherited queries.
 * Each transform variant creates a new transformer from the Stylesheet, sets the resolvers and
 * parameters, then runs it. All variants except the generic one log failures through Assert.debug
 * and return null.
 */
package fad.xml.dom;

import fad.util.Assert;

import fusion.lang.Objects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.InputSource;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_element;
import ixrerix.saxon.Tiny_node;

@Deprecated
public class Document extends Element {

	/**
	 * Empty tiny-tree document parsed once from a one-element string when the class loads; an
	 * IOException there aborts class initialization as a RuntimeException.
	 */
	public static Document EMPTY_TT_DOCUMENT ;
	static {
		try {
			XmlDocument doc = Xml.load(Xml.xml_input_source(new StringReader("<e/>")), Xml.DocumentType.TINY_TREE);
			EMPTY_TT_DOCUMENT = new Document(doc);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 
	}

	public Document() {
		this.initImplementation();
	}

	/**
	 * Called by the no-arg constructor to bind a new empty JAXP-tree document.
	 */
	protected void initImplementation() {
		setImplementation(Xml.createDocument(Xml.DocumentType.JAXP_TREE));		
	}

	/**
	 * Makes the element the root of a new JAXP document. A detached element gets a new root
	 * element with its tag name. A JAXP-backed element is appended and rebound to the node that
	 * append_child returns. Any other backing node is kept unchanged.
	 */
	public Document(Element element) {
		XmlDocument doc = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
		XML_element newRoot = element.getImplementation();

		if(newRoot == null){
			newRoot = doc.append_element(element.getTagName());
		} else if( newRoot instanceof JAXP_element) {
			newRoot = (XML_element) doc.append_child(newRoot);
		}

		element.setImplementation(newRoot);
		setImplementation(doc);
	}

	/**
	 * Stores the root element as the backing node; getImplementation climbs back to the document
	 * through owner_document.
	 */
	public Document(XmlDocument exDoc) {
		super(exDoc.getRootElement());
	}

	public Document(File file) throws IOException {
		this(Xml.xml_input_source(file));
	}

	/**
	 * The file, string, stream and reader constructors all end here and parse into a JAXP tree.
	 */
	public Document(InputSource inputSource) throws IOException {
		super(Xml.load(inputSource, Xml.DocumentType.JAXP_TREE));
	}

	public Document(String xml) throws IOException {
		this(Xml.xml_input_source(new StringReader(xml)));
	}

	/**
	 * Lets the caller choose the tree type instead of the JAXP default.
	 */
	public Document(String xml, Xml.DocumentType dt) throws IOException {
		setImplementation(Xml.load(Xml.xml_input_source(new StringReader(xml)), dt));
	}

	public Document(InputStream is) throws IOException {
		this(Xml.xml_input_source(is));
	}

	public Document(Reader reader) throws IOException {
		this(Xml.xml_input_source(reader));
	}

	public Element getRootElement(){
		return (Element)DOMUtils.wrapNode(this.getImplementation().getRootElement());
	}

	public boolean isReadOnly() {
		return (getImplementation() instanceof Tiny_node);
	}

	/**
	 * Turns the stored node, whether document or root element, into its owner document; a detached
	 * wrapper gives null.
	 */
	public XmlDocument getImplementation(){
		XML_element implementation = super.getImplementation();
		if(implementation != null)
			return implementation.owner_document();
		else return null;
	}

	public Document getDocument() {
		return this;
	}

	public Document transform( Stylesheet  xslt, XSL_uri_resolver loader, OutputResolver resolver, Map<Object, Object> params) {

		XSL_transformer transformer = XSL_transformer.create(xslt);
		try {
			if(resolver != null)
				transformer.setOutputResolver( resolver );

			transformer.setURIResolver(loader);
			// Requests output of the same tree class as this document, so wrapNode turns the
			// result into a Document of the same kind.
			Class<?> resultType = getImplementation().getClass();

			if(params != null) {
				// Values are passed on as objects here, while the other variants pass each value's
				// toString().
				for(Object param : params.keySet()) {
					transformer.setParameter(param.toString(), params.get(param));
				}
			}

			return (Document) DOMUtils.wrapNode((XmlDocument) transformer.transform(this, resultType));
		} catch (Exception e) {
			Assert.debug(e);
		}

		return null;
	}

	public String transformToString( Stylesheet xslt, XSL_uri_resolver loader, OutputResolver resolver, Map<Object, Object> params) {

		XSL_transformer transformer = null;
		try {
			transformer = XSL_transformer.create( xslt );
			transformer.setOutputResolver( resolver );
			transformer.setURIResolver(loader);
			
			if(params != null) {
				for(Object param : params.keySet()) {
					transformer.setParameter(param.toString(), params.get(param));
				}
			}
			
			System.currentTimeMillis();

			return transformer.transform(this, String.class);

		} catch (Exception e) {
			Assert.debug(e);;
		}

		return null;
	}

	public Document transform(Stylesheet stylesheet){
		return transform(stylesheet, null, null, null);
	}

	public Document transform(Stylesheet stylesheet, XSL_uri_resolver loader){
		return transform(stylesheet, loader, null, null);
	}

	public Document transform(Stylesheet stylesheet, XSL_uri_resolver loader, OutputResolver resovler) {
		return transform(stylesheet, loader, resovler, null);
	}

	/**
	 * Transforms an external source into the given target, and this document itself is not read.
	 */
	public Result transform(Stylesheet stylesheet, Source source, Result target, XSL_uri_resolver loader, OutputResolver resolver, Map<Object, Object> params) {
		InputStream is = null;

		try {
			XSL_transformer transformer = XSL_transformer.create(stylesheet);
			transformer.setOutputResolver(resolver);
			transformer.setURIResolver(loader);

			if(params != null) {
				for(Object param : params.keySet()) {
					transformer.setParameter(param.toString(), params.get(param).toString());
				}
			}

			return transformer.transform(source, target);
		} catch (Exception e) {
			Assert.debug(e);;
		} finally {
			try {
				if(is != null)
					is.close();
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * Failures propagate to the caller here instead of being logged.
	 */
	public <T> T transform(Stylesheet stylesheet, Class<T> resultType, XSL_uri_resolver loader, OutputResolver resolver, Map<Object, Object> params) throws XSLException {

		XSL_transformer transformer = XSL_transformer.create(stylesheet);
		transformer.setOutputResolver(resolver);
		transformer.setURIResolver(loader);

		if(params != null) {
			for(Object param : params.keySet()) {
				transformer.setParameter(param.toString(), params.get(param).toString());
			}
		}
		
		return transformer.transform( this, resultType );		
	}

	/**
	 * Runs the stylesheet on this document into the caller's Result and returns what the
	 * transformer returns.
	 */
	public Result transform(Stylesheet stylesheet, Result result, XSL_uri_resolver loader, OutputResolver resolver, Map<Object, Object> params) {
		try {
			XSL_transformer transformer = XSL_transformer.create(stylesheet);
			transformer.setOutputResolver(resolver);
			transformer.setURIResolver(loader);

			if(params != null) {
				for(Object param : params.keySet()) {
					transformer.setParameter(param.toString(), params.get(param).toString());
				}
			}

			return transformer.transform(this, result);
		} catch (Exception e) {
			Assert.debug(e);
		}

		return null;
	}



	/**
	 * Transforms the given source; this document only supplies the tree class of the result.
	 */
	public Document transform(Stylesheet stylesheet, Source source, XSL_uri_resolver loader, OutputResolver resolver, Map<Object, Object> params) {
		InputStream is = null;

		try {
			XSL_transformer transformer = XSL_transformer.create(stylesheet);
			transformer.setURIResolver(loader);
			transformer.setOutputResolver(resolver);

			if(params != null) {
				for(Object param : params.keySet()) {
					transformer.setParameter(param.toString(), params.get(param).toString());
				}
			}

			Class<?> resultType = getImplementation().getClass();
			return (Document)DOMUtils.wrapNode((XML_node) transformer.transform(source, resultType));

		} catch (Exception e) {
			Assert.debug(e);
		} finally {
			try {
				if(is != null)
					is.close();
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * Overrides the Node lookup, because a document has no parent element.
	 */
	public Element getParent(){
		return null;
	}

	public Element getElementById(String id){		
		return getRootElement().queryElement(String.format("//*[@id = '%s']", id));
	}

	/**
	 * Passes true, so the doctype is added, whereas Node.toXml() passes false.
	 */
	public String toXml(){
		return toXml(true);
	}

	/**
	 * Belongs to this wrapper object only. Node.getDocument builds a new wrapper on each call, so
	 * properties put on one such wrapper are not seen through a later call.
	 */
	private final Map<Object, Object> properties= new HashMap<Object, Object>(6);

	public Map<Object, Object> getProperties() {
		return properties;
	}

	public Object getProperty(Object key){
		return properties.get(key);
	}

	/**
	 * A key that maps to null counts as absent.
	 */
	public boolean hasProperty(Object key){
		return getProperty(key) != null;
	}

	public void putProperties(Map<Object, Object> props){
		properties.putAll(props);
	}

	public void putProperty(Object key, Object value){
		properties.put(key, value);
	}

	public void removeProperty(Object key) {
		properties.remove(key);
	}

        /**
         * Demo: parses a small string, prints it without a doctype, then prints the unique path of
         * the goa element.
         */
        public static void main(String[] args) {
            String xml_string = "<?xml version=\"1.0\"?><Test><bla test=\"456\"><auto></auto></bla><bla test=\"123\"><goa></goa></bla></Test>";
            try {
                Document doc = new Document(new StringReader(xml_string));
                System.out.println(doc.toXml(false));
                Element elem = doc.queryElement("//goa");
                System.out.println(elem.getUniquePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
}
