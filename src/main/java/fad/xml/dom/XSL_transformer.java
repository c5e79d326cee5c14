/*
 * Runs XSLT transformations over the application's several document models and hands results back
 * in whatever form the caller asks for. A transform call turns the input into a JAXP Source and
 * makes a matching Result for the requested class. It compiles the stylesheet once if the factory
 * cache lacks it, then builds a Transformer and feeds it output properties, a URI resolver, the
 * SAX receivers and merged parameters. It runs the transform under a Runtime_stat profiler and
 * converts the Result back to the requested type. Static state picks the preferred
 * TransformerFactory class once per JVM and keeps default stylesheet parameters shared by all
 * instances.
 */
package fad.xml.dom;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.Application_advisor;
import fad.collection.Lists;
import fad.lang.Entities;
import fad.swingXt.Swing;
import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.xml.Runtime_stat;
import fad.xml.Transformer_factory_cache;

import fusion.lang.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.UIManager;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trace.TraceEventMulticaster;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

import ixrerix.XML_element;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;
import ixrerix.jaxp.JAXP_node;
import ixrerix.saxon.Tiny_document;
import ixrerix.saxon.Tiny_node;

public class XSL_transformer
{
	/**
	 * Default parameters shared by every instance and filled once when the class loads; transform
	 * copies them first, so per-instance parameters and the fixed per-run values override any key
	 * here.
	 */
	public static Map<String, Object> xsl_def_params = Collections.synchronizedMap(new HashMap<String, Object>());

	static
	{
		try
		{
			// The canonical working directory is passed as an ASCII URI string; if
			// canonicalisation fails the error is only logged and the key stays absent.
			URI wd = new File(".").getCanonicalFile().toURI();
			xsl_def_params.put("workingDirectoryURI", wd.toASCIIString());
		}
		catch (IOException e)
		{
			Assert.debug(e);
		}
		xsl_def_params.put("isMac", SystemUtil.is_mac());
		xsl_def_params.put("isARM", SystemUtil.is_arm());
		xsl_def_params.put("isWindows", SystemUtil.is_windows());
		xsl_def_params.put("file_separator", File.separator);
		xsl_def_params.put("ide_mode", SystemUtil.IDE_MODE);
	}

	public interface SaxonAccessor
	{
		public abstract Source getTinyTree(String id);

		public abstract Result createTinyBuilder();

		public abstract Source tiny_tree_for(Source _source);

		public abstract String serialize(Source _source);

		public abstract Result serialize(Source _source, Result _result, boolean _outputAsLong);

		public abstract Object cast_to_node_info(Object object);

		Object evaluate(String xpath, Object target, QName returnType, boolean ordered) throws XPathExpressionException;
	}


	/**
	 * Key under which the Saxon Controller's user data holds the snapshot of registered SAX
	 * receivers, so code running inside the transformation can look them up.
	 */
	public static String SAX_RECEIVERS_OUTPUT_PROPERTY = "__sax_receivers_property_key__";

	/**
	 * Copy-on-write, so handlers can be added while a transform is taking its snapshot in
	 * getSaxReceivers.
	 */
	private final List<ContentHandler> receivers = new CopyOnWriteArrayList<>();

	/**
	 * Small XML documents that the URI resolver returns in place of Boolean results.
	 */
	private static final String TRUE_STR = "<r>true</r>";
	private static final String FALSE_STR = "<r>false</r>";

	protected XSL_uri_resolver resolver;
	/**
	 * Per-instance cache of resolved URIs, shared by every URIResolverAdapter this instance
	 * creates, so it outlives a single transform.
	 */
	private final XSL_uri_resolver_cache resolver_cache = new XSL_uri_resolver_cache();
	private final Stylesheet stylesheet;
	private final Map<Object, Object> params = new HashMap<>();
	/**
	 * Each instance builds its own factory from the preferred class; for the two Saxon 2.0 class
	 * names the XSL_20_transformer variant is used, otherwise the instantiated class is wrapped in
	 * a Transformer_factory_cache.
	 */
	private final TransformerFactory transformer_factory = createTransformerFactory();

	public XSL_transformer()
	{
		stylesheet = null;
	}

	public XSL_transformer(Stylesheet stylesheet)
	{
		this.stylesheet = stylesheet;
	}

	private static TransformerFactory createTransformerFactory()
	{
		Class<? extends TransformerFactory> c = preferred_transformer_factory();

		if (isSaxon20Factory(c))
			return XSL_20_transformer.createTransformerFactory(c);
		else
			return createTransformerFactory(c);
	}

	/**
	 * With no stylesheet nothing needs compiling. With a caching factory a compile is needed
	 * unless the stylesheet URI is known and already cached; with any other factory every call
	 * reports true.
	 */
	public boolean compile_required()
	{
		if (stylesheet == null)
			return false;
		if (transformer_factory instanceof Transformer_factory_cache)
		{
			URI uri = stylesheet.getURI();
			boolean cached = uri != null && ((Transformer_factory_cache) transformer_factory).is_cached(uri);
			return !cached;
		}
		return true;
	}

	/**
	 * Double-checked: the test is repeated under the stylesheet's mutex so that concurrent callers
	 * compile a given stylesheet once. The Transformer built here is discarded; compile failures
	 * are only logged, and the compile time is logged either way.
	 */
	public void compile_if_required()
	{
		if (!compile_required())
			return;
		synchronized (stylesheet.mutex())
		{
			if (!compile_required())
				return;
			Runtime_stat profiler = Runtime_stat.create(stylesheet);
			Stopwatch sw = Stopwatch.emplace_started();
			profiler.compile(i ->
			{
				try
				{
					// The resolver is installed on the factory before compiling so that includes
					// and imports in the stylesheet go through it.
					if (resolver != null)
						transformer_factory.setURIResolver(new URIResolverAdapter(resolver));
					transformer_factory.newTransformer(stylesheet.toSource());
				}
				catch (Throwable e)
				{
					Assert.debug(stylesheet.toString() + " couldn't be compiled");
					Assert.debug(e);
				}
				return null;
			});
			SystemUtil.logger.info("compiling XSLT " + relative_path(stylesheet) + " time " + sw);
		}
	}

	private String relative_path(Stylesheet stylesheet)
	{
		return stylesheet.toString();
	}

	public Stylesheet getStylesheet()
	{
		return stylesheet;
	}

	protected static TransformerFactory createTransformerFactory(Class<? extends TransformerFactory> c)
	{
		return new Transformer_factory_cache(BeanUtil.instantiate(c));
	}

	/**
	 * Maps the preferred factory class to the transformer class that handles it: null for the
	 * Saxon 1.0 class, XSL_20_transformer for either Saxon 2.0 class, and this class for anything
	 * else.
	 */
	public static Class<? extends XSL_transformer> get()
	{
		Class<? extends TransformerFactory> c = preferred_transformer_factory();
		if (isSaxon10Factory(c))
			return null;
		else if (isSaxon20Factory(c))
			return XSL_20_transformer.class;
		else
			return XSL_transformer.class;
	}

	/**
	 * Always builds an XSL_20_transformer whatever factory is preferred; construction failures are
	 * logged and give null.
	 */
	public static XSL_transformer create()
	{
		try
		{
			return new XSL_20_transformer();
		}
		catch (Exception e)
		{
			Assert.debug(e);
			return null;
		}
	}

	public static XSL_transformer create(Stylesheet stylesheet)
	{
		try
		{
			return new XSL_20_transformer(stylesheet);
		}
		catch (Exception e)
		{
			Assert.debug(e);
			return null;
		}
	}

	public static boolean isSaxon10Available()
	{
		return isSaxon10Factory(preferred_transformer_factory());
	}

	public static boolean isSaxon20Available()
	{
		return isSaxon20Factory(preferred_transformer_factory());
	}

	public static SaxonAccessor getSaxonAccessor()
	{
		return saxonAccessor.get();
	}


	public static boolean isSaxonAvailable()
	{
		Class<? extends TransformerFactory> c = preferred_transformer_factory();
		return isSaxon10Factory(c) || isSaxon20Factory(c);
	}

	private static boolean isSaxon10Factory(Class<? extends TransformerFactory> c)
	{
		return "com.icl.saxon.TransformerFactoryImpl".equals(c.getName());
	}

	private static boolean isSaxon20Factory(Class<? extends TransformerFactory> c)
	{
		return "fad.xml.Saxon_transformer_factory".equals(c.getName()) ||
			"net.sf.saxon.TransformerFactoryImpl".equals(c.getName());
	}

	/**
	 * Tries the names from getPreferredTransformerFactories in order and returns the first class
	 * that loads; load errors are swallowed so the next name is tried, and null comes back when
	 * none loads.
	 */
	private static Class<? extends TransformerFactory> createPreferredTransformerFactory()
	{
		final String[] preferredTransformerFactories = getPreferredTransformerFactories();
		for (int i = 0; preferredTransformerFactories != null && i < preferredTransformerFactories.length; i++)
		{
			try
			{
				Class<?> c = Class.forName(preferredTransformerFactories[i]);
				if (c == null)
					continue;
				return (Class<? extends TransformerFactory>) c;
			}
			catch (Throwable e)
			{
			}
		}
		return null;
	}

	/**
	 * Volatile so that the double-checked lazy initialisation below publishes the class safely; a
	 * null result is not remembered, so later calls try the lookup again.
	 */
	private static volatile Class<? extends TransformerFactory> preferred_transformer_factory;

	public static Class<? extends TransformerFactory> preferred_transformer_factory()
	{
		if (preferred_transformer_factory == null)
		{
			synchronized (XSL_transformer.class)
			{
				if (preferred_transformer_factory == null)
				{
					preferred_transformer_factory = createPreferredTransformerFactory();
				}
			}
		}
		return preferred_transformer_factory;
	}

	/**
	 * Built from the stylesheet's system id; a malformed or missing id is logged and gives null.
	 */
	private URI getURI()
	{
		try
		{
			return new URI(stylesheet.getSystemId());
		}
		catch (Exception e)
		{
			Assert.debug(e);
		}
		return null;
	}

	/**
	 * Reports false when there is no stylesheet, when the factory is not a
	 * Transformer_factory_cache or when the system id gives no URI; otherwise the cache decides.
	 */
	public boolean wasModified() throws IOException
	{
		if (stylesheet == null)
			return false;
		if (transformer_factory instanceof Transformer_factory_cache)
		{
			URI uri = getURI();
			if (uri != null)
				return ((Transformer_factory_cache) transformer_factory).was_modified(uri);
		}
		return false;
	}

	public static String[] getPreferredTransformerFactories()
	{
		return DEFAULT_TRAX_FACTORIES;
	}

	/**
	 * Stored parameters are applied on every later transform and override the shared defaults of
	 * the same name.
	 */
	public void setParameter(String paramName, Object paramValue)
	{
		params.put(paramName, paramValue);
	}

	public void setParameters(Map<?, ?> params)
	{
		this.params.putAll(params);
	}

	public void setOutputResolver(OutputResolver _or)
	{
		this.outputResolver = _or;
	}

	public void setURIResolver(XSL_uri_resolver resolver)
	{
		this.resolver = resolver;
	}

	/**
	 * The object must not be null. Wrappers are peeled in order: an Abstract_document becomes its
	 * root element's owner document, then a Document becomes its implementation, so later checks
	 * see the concrete node type. Types not listed give null.
	 */
	protected Source createSource(Object object)
	{
		Class<?> type = object.getClass();
		if (Abstract_document.class.isAssignableFrom(type))
		{
			object = ((Abstract_document) object).xml_root_element().owner_document();
			type = object.getClass();
		}
		if (Document.class.isAssignableFrom(type))
		{
			object = ((Document) object).getImplementation();
			type = object.getClass();
		}

		// Checked before JAXP_node so that a whole document keeps its system id on the DOMSource.
		if (JAXP_document.class.isAssignableFrom(type))
		{
			org.w3c.dom.Node node = ((JAXP_node) object).underlying_impl();
			return new DOMSource(node, ((JAXP_document) object).systemId());
		}

		if (JAXP_node.class.isAssignableFrom(type))
		{
			org.w3c.dom.Node node = ((JAXP_node) object).underlying_impl();
			return new DOMSource(node);
		}

		// A tiny document is returned as its own NodeInfo, which Saxon accepts directly as a
		// Source.
		if (Tiny_document.class.isAssignableFrom(type))
		{
			NodeInfo nodeInfo = ((Tiny_node) object).getNodeInfo();
			// Saxon 9.9 lets a tree take a system id once: a tree that has one (an empty one too) keeps it.
			if (nodeInfo.getSystemId() == null || nodeInfo.getSystemId().isEmpty())
				try
				{
					nodeInfo.setSystemId(((Tiny_document) object).systemId());
				}
				catch (IllegalArgumentException e)
				{
					// it was given an empty one
				}
			return nodeInfo;
		}

		if (Tiny_node.class.isAssignableFrom(type))
			return ((Tiny_node) object).getNodeInfo();

		if (String.class.isAssignableFrom(type))
			return new StreamSource(new StringReader(object.toString()));

		if (InputStream.class.isAssignableFrom(type))
			return new StreamSource((InputStream) object);

		if (object instanceof InputSource)
			return new SAXSource((InputSource) object);

		if (object instanceof Source)
			return (Source) object;

		return null;
	}

	/**
	 * Only the requested class decides the holder; the first argument is not read. Byte output
	 * goes to a ByteArrayOutputStream, which the resolver adapter relies on when it turns a
	 * StreamResult back into a Source. Unsupported classes give null.
	 */
	protected <R> Result create_result(Object object, Class<R> _class)
	{
		if (String.class.isAssignableFrom(_class))
			return new StreamResult(new StringWriter());
		if (OutputStream.class.isAssignableFrom(_class))
			return new StreamResult(new ByteArrayOutputStream());
		if (StreamResult.class.isAssignableFrom(_class))
			return new StreamResult(new ByteArrayOutputStream());
		if (JAXP_document.class.isAssignableFrom(_class))
			return new DOMResult();
		if (Document.class.isAssignableFrom(_class))
			return new DOMResult();
		return null;
	}

	public Result transform(Object object, Result result) throws XSLException
	{
		final Source source = createSource(object);
		return transform(source, result);
	}

	/**
	 * Inverse of create_result: strings are read back from the StringWriter and stream results are
	 * returned as is. For document classes a NodeInfo or TinyBuilder result is wrapped as a
	 * tiny-tree node and anything else is taken as a DOMResult.
	 */
	protected <R> R convert_result(Result result, Class<R> _class)
	{
		if (String.class.isAssignableFrom(_class))
			return (R) ((StreamResult) result).getWriter().toString();
		if (StreamResult.class.isAssignableFrom(_class))
			return (R) result;
		if (OutputStream.class.isAssignableFrom(_class))
			return (R) ((StreamResult) result).getOutputStream();
		if (XmlDocument.class.isAssignableFrom(_class))
		{
			if (result instanceof NodeInfo)
				return (R) Tiny_node.wrap((NodeInfo) result);
			if (result instanceof TinyBuilder)
				return (R) Tiny_node.wrap(((TinyBuilder) result).getCurrentRoot());
			return (R) JAXP_node.wrap(((DOMResult) result).getNode());
		}
		if (Document.class.isAssignableFrom(_class))
		{
			if (result instanceof NodeInfo)
				return (R) Tiny_node.wrap((NodeInfo) result);
			if (result instanceof TinyBuilder)
				return (R) Tiny_node.wrap(((TinyBuilder) result).getCurrentRoot());
			XmlDocument doc = (XmlDocument) JAXP_node.wrap(((DOMResult) result).getNode());
			// A Managed_document is built from the DOM wrapper and its checked exception is
			// rethrown unchecked; any other Document class gets a plain Document around the
			// wrapper.
			if (Managed_document.class.isAssignableFrom(_class))
				try
				{
					return (R) Managed_document.make(doc);
				}
				catch (Managed_exception e)
				{
					throw new RuntimeException(e);
				}
			else
				return (R) new Document(doc);
		}
		return null;
	}

	public <R> R transform(DOMSource _source, Class<R> _class) throws XSLException
	{
		Result result = create_result(_source, _class);
		return convert_result(transform(_source, result), _class);
	}


	public <S, R> R transform(S object, Class<R> _class) throws XSLException
	{
		{
			return transform_in_background(object, _class);
		}
	}

	/**
	 * Runs on the calling thread: source, result holder, transform and conversion in sequence.
	 */
	protected <S, R> R transform_in_background(S object, Class<R> _class) throws XSLException
	{
		final Source source = createSource(object);
		Result result = create_result(object, _class);
		return convert_result(transform(source, result), _class);
	}

	/**
	 * A new adapter is made per transformer, but all adapters share this instance's
	 * resolver_cache.
	 */
	protected Transformer configure_resolvers(Transformer transformer)
	{
		if (resolver != null)
			transformer.setURIResolver(new URIResolverAdapter(resolver));
		return transformer;
	}

	/**
	 * Without a stylesheet the factory's no-argument newTransformer gives the JAXP identity
	 * transform, which copies the source into the result.
	 */
	private Transformer create_transformer() throws TransformerConfigurationException
	{
		if (stylesheet != null)
			return transformer_factory.newTransformer(stylesheet.toSource());
		return transformer_factory.newTransformer();
	}

	private final Map<String, String> output_properties = new HashMap<String, String>();

	public void set_output_property(String name, String value)
	{
		output_properties.put(name, value);
	}

	public String get_output_property(String name)
	{
		return output_properties.get(name);
	}

	/**
	 * Order matters: compiling happens before the stopwatch starts, so the logged run time
	 * excludes compilation. Any exception, including RuntimeExceptions from the profiler callback,
	 * is rethrown as XSLException, and the run time is logged in finally even when the transform
	 * fails.
	 */
	public Result transform(Source source, Result result) throws XSLException
	{
		Transformer transformer;
		Stopwatch sw = new Stopwatch();
		try
		{
			compile_if_required();

			sw = sw.start();
			transformer = create_transformer();

			for (Map.Entry<String, String> entry : output_properties.entrySet())
			{
				transformer.setOutputProperty(entry.getKey(), entry.getValue());
			}
			configure_resolvers(transformer);
			// Only Saxon's JAXP transformer exposes a Controller, so other processors never see
			// the SAX receivers.
			if (transformer instanceof TransformerImpl)
			{
				Controller controller = ((TransformerImpl) transformer).getUnderlyingController();
				String key = SAX_RECEIVERS_OUTPUT_PROPERTY;
				controller.setUserData(key, key, getSaxReceivers());
			}

			// Precedence, lowest first: shared defaults, this instance's parameters, then the
			// fixed values below, which always win over earlier entries with the same key.
			Map<Object, Object> parameters = new HashMap<>(xsl_def_params);
			parameters.putAll(params);
			parameters.put("jcef_protocol", "http://localhost");
			parameters.put("ScrollBar.width", UIManager.get("ScrollBar.width"));
			parameters.put("hidpi_scale_factor", Swing.scale_factor());
			parameters.put("ide_mode", SystemUtil.IDE_MODE);
			Application_advisor advisor = Application.app_advisor();
			if (advisor != null)
			{
				parameters.put("vendor", advisor.getVendor());
				parameters.put("is_develop", advisor.getVersion().is_development());
				parameters.put("is_testing", advisor.getVersion().is_testing());
			}

			// Null or empty keys are skipped, and so are values that convert to empty (null or an
			// empty Optional), so such parameters stay unset. A value the transformer rejects is
			// logged and the rest are still applied.
			for (Map.Entry<Object, Object> pair : parameters.entrySet())
			{
				Object key = pair.getKey();
				if (key == null || key.toString().isEmpty())
					continue;
				Optional<Object> value = convert_parameter(pair.getValue());
				if (value.isEmpty())
					continue;
				try
				{
					transformer.setParameter(key.toString(), value.get());
				}
				catch (Throwable e)
				{
					Assert.debug(e);
				}
			}

			if (stylesheet == null)
			{
				transformer.transform(source, result);
			}
			else
			{
				String s = Strings.nullToEmpty(source.getSystemId());
				Runtime_stat profiler = Runtime_stat.create(stylesheet, s);
				profiler.run(i ->
				{
					try
					{
						transformer.transform(source, result);
					}
					catch (TransformerException e)
					{
						// Errors without a locator carry the stylesheet name in their message;
						// errors with one are wrapped unchanged so their position information is
						// kept.
						if (e.getLocator() == null)
							throw new RuntimeException("internal transformation error: " + stylesheet, e);
						throw new RuntimeException(e);
					}
					catch (Throwable t)
					{
						throw new RuntimeException("internal transformation error: " + stylesheet, t);
					}
					return null;
				});
			}
		}
		catch (Exception e)
		{
			throw new XSLException(e.getMessage(), e);
		}
		finally
		{
			if (stylesheet != null)
				SystemUtil.logger.info("running XSLT " + relative_path(stylesheet) + " " + sw);
		}
		return result;
	}

	/**
	 * Turns DOM and tiny-tree nodes into Saxon items. A DOM Document is replaced by its document
	 * element, and DOM nodes are wrapped with a DocumentWrapper over the owner document with an
	 * empty base URI and the XSL_20_transformer configuration. Anything else gives an empty
	 * Optional.
	 */
	public static Optional<net.sf.saxon.om.Item> convert_to_node_info(Object object)
	{
		if (object instanceof Abstract_document)
			object = ((Abstract_document) object).xml_root_element();
		if (object instanceof JAXP_node)
			object = ((JAXP_node) object).underlying_impl();
		if (object instanceof org.w3c.dom.Node)
		{
			if (object instanceof org.w3c.dom.Document)
				object = ((org.w3c.dom.Document) object).getDocumentElement();
			org.w3c.dom.Node node = (org.w3c.dom.Node) object;
			org.w3c.dom.Document doc = node.getOwnerDocument();
			if (doc == null && object instanceof org.w3c.dom.Document)
				doc = (org.w3c.dom.Document) node;
			DocumentWrapper wrapper = new DocumentWrapper(doc, "", XSL_20_transformer.config);
			return Optional.of(wrapper.wrap(node));
		}
		if (object instanceof Tiny_node)
			return Optional.of(((Tiny_node) object).getNodeInfo());
		return Optional.empty();
	}

	/**
	 * Builds a tiny-tree document of the form map/entry with the key as the id attribute and the
	 * value's text as content; entries with null values are left out, so {a=1, b=null} becomes one
	 * entry with id "a" and text "1".
	 */
	private Optional<Object> convert_map_to_document_node(Map<?, ?> map)
	{
		XML_writer xml_writer = new XML_writer();
		xml_writer.writeStartDocument();
		try
		{
			xml_writer.writeStartElement("map");
			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				Object value = entry.getValue();
				if (value == null)
					continue;
				xml_writer.writeStartElement("entry");
				xml_writer.writeAttributeString("id", entry.getKey().toString());
				xml_writer.writeString(value.toString());
				xml_writer.writeEndElement();
			}
			xml_writer.writeEndElement();
			return Optional.of(Xml.load(xml_writer.toString(), Xml.DocumentType.TINY_TREE));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * An Optional is unwrapped first, so an empty Optional is treated like null and the parameter
	 * is not set. Nodes become Saxon items and maps become documents, converted again.
	 */
	private Optional<Object> convert_parameter(Object object)
	{
		if (object instanceof Optional)
			object = ((Optional<?>) object).orElse(null);
		if (object == null)
			return Optional.empty();
		Optional<net.sf.saxon.om.Item> nodeinfo = convert_to_node_info(object);
		if (nodeinfo.isPresent())
			return Optional.of(nodeinfo.get());
		if (object instanceof JAXP_node)
			return Optional.of(new DOMSource(((JAXP_node) object).underlying_impl()));
		if (object instanceof Map)
			return convert_parameter(convert_map_to_document_node((Map<?, ?>) object));
		// Elements are converted one by one and those that convert to empty are dropped, so [null,
		// x] passes a list holding only the converted x. If every element is dropped, the original
		// collection is passed unchanged.
		if (object instanceof Collection)
		{
			Collection<Object> collection = new ArrayList<>();
			for (Object i : (Collection<?>) object)
			{
				Optional<Object> p = convert_parameter(i);
				if (!p.isPresent())
					continue;
				collection.add(p.get());
			}
			if (!collection.isEmpty())
				return Optional.of(collection);
		}
		// Any other value reaches the transformer as is.
		return Optional.of(object);
	}

	public void receiver(ContentHandler _handler)
	{
		receivers.add(_handler);
	}

	/**
	 * An immutable snapshot, taken per transform and stored in the Controller's user data.
	 */
	public Lists.ImmutableList<ContentHandler> getSaxReceivers()
	{
		return Lists.immutableListOf(receivers);
	}


	/**
	 * Holder for a resolver result that is turned into a small XML document; only String values
	 * can be converted.
	 */
	public static class AtomicValue
	{
		Object value;

		public AtomicValue(Object value)
		{
			this.value = value;
		}

		public boolean isString()
		{
			return value instanceof String;
		}

	}

	/**
	 * Only string values are supported, and they are escaped inside an <r> element; for example
	 * "a<b" becomes <r>a&lt;b</r>.
	 */
	private static String convert(AtomicValue value)
	{
		if (value.isString())
			return "<r>" + Entities.XML.escape(value.value.toString()) + "</r>";
		throw new RuntimeException("Cannot convert AtomicValue");
	}

	/**
	 * Searched in this order by createPreferredTransformerFactory, so the first entry on the
	 * classpath wins.
	 */
	private static final String[] DEFAULT_TRAX_FACTORIES = new String[]
		{
			"fad.xml.Saxon_transformer_factory",
			"net.sf.saxon.TransformerFactoryImpl",
			"com.icl.saxon.TransformerFactoryImpl",
			"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
			"org.apache.xalan.processor.TransformerFactoryImpl",
			"org.apache.xalan.xsltc.trax.TransformerFactoryImpl",
			"oracle.xml.jaxp.JXSAXTransformerFactory",
			"jd.xml.xslt.trax.TransformerFactoryImpl",
		};

	/**
	 * An existing listener is combined with the new one through a multicaster so both receive
	 * trace events; with none set the new one is installed directly.
	 */
	public static void addTraceListener(Configuration configuration, net.sf.saxon.lib.TraceListener listener)
	{
		TraceListener t = configuration.getTraceListener();
		if (t != null)
		{
			configuration.setTraceListener(TraceEventMulticaster.add(t, listener));
		} else {
			configuration.setTraceListener(listener);
		}
	}

	OutputResolver outputResolver;

	/**
	 * Each thread gets its own accessor, made on first use by calling the static getSaxonAccessor
	 * of the class chosen by get() through reflection. A reflection failure is logged and leaves
	 * null for that thread; with no Saxon factory the first get throws.
	 */
	private static final ThreadLocal<SaxonAccessor> saxonAccessor = new ThreadLocal<SaxonAccessor>()
	{
		@Override
		protected SaxonAccessor initialValue()
		{
			if (XSL_transformer.isSaxonAvailable())
			{
				Class<? extends XSL_transformer> c = XSL_transformer.get();
				try
				{

					return (SaxonAccessor) c.getMethod("getSaxonAccessor").invoke(c);
				}
				catch (Exception e)
				{
					Assert.debug(e);
				}
				return null;
			}
			throw new RuntimeException("no saxon processor detected");
		}
	};


	/**
	 * Adapts an XSL_uri_resolver to JAXP, turning its loosely typed results into Sources and
	 * caching them in the owning instance's resolver_cache.
	 */
	protected class URIResolverAdapter implements URIResolver
	{
		private final XSL_uri_resolver original;
		private final List<XSL_uri_resolver> resolvers;

		public URIResolverAdapter(XSL_uri_resolver original)
		{
			this.original = original;
			this.resolvers = new ArrayList<>();
		}

		/**
		 * A null result becomes the text of an Error element, so the stylesheet gets a document
		 * instead of a failure. Booleans and AtomicValues become small XML strings and are parsed
		 * like any other string. Types not listed give null.
		 */
		protected Source convertResult(Object r)
		{
			if (r == null)
				r = "<Error/>";
			if (r instanceof Source)
				return (Source) r;
			if (boolean.class.isAssignableFrom(r.getClass()))
				r = ((Boolean) r) ? TRUE_STR : FALSE_STR;
			if (Boolean.class.isAssignableFrom(r.getClass()))
				r = (((Boolean) r) ? TRUE_STR : FALSE_STR);
			if (r instanceof AtomicValue)
				r = convert((AtomicValue) r);
			// The StreamResult must hold a ByteArrayOutputStream, as create_result makes; its
			// bytes are copied into a new source that keeps the result's system id.
			if (r instanceof StreamResult)
			{

				OutputStream stream = ((StreamResult) r).getOutputStream();
				byte[] bytes = ((ByteArrayOutputStream) stream).toByteArray();
				StreamSource source = new StreamSource(new ByteArrayInputStream(bytes));
				source.setSystemId(((StreamResult) r).getSystemId());
				return source;
			}
			if (r instanceof Tiny_document)
				return ((Tiny_document) r).getNodeInfo();

			// Tiny-tree documents pass their NodeInfo and DOM-backed ones a DOMSource; any other
			// implementation is serialised to text and parsed again.
			if (r instanceof Document)
			{
				XmlDocument impl = ((Document) r).getImplementation();
				if (!(impl instanceof Tiny_node))
				{
					if (impl instanceof JAXP_node)
						return new DOMSource(((JAXP_node) impl).underlying_impl());
					String outputAsLong = ((XML_element) impl).serialize();
					StringReader stringReader = new StringReader(outputAsLong);
					return new StreamSource(stringReader);
				}
				return ((Tiny_node) impl).getNodeInfo();
			}

			if (r instanceof JAXP_node)
			{
				return new DOMSource(((JAXP_node) r).underlying_impl());
			}

			// The node's implementation is assumed to be DOM-backed, since the cast to JAXP_node
			// is not checked.
			if (r instanceof Node)
			{
				JAXP_node impl = (JAXP_node) ((Node) r).getImplementation();

				return new DOMSource(impl.underlying_impl());
			}

			if (r instanceof File)
				return new StreamSource((File) r);

			if (r instanceof String)
				return new StreamSource(new StringReader((String) r));

			if (r instanceof byte[])
				return new StreamSource(new ByteArrayInputStream((byte[]) r));

			if (r instanceof InputStream)
				return new StreamSource((InputStream) r);

			return null;
		}

		@Override
		public Source resolve(String href, String base)
		{
			long start = System.nanoTime();
			Source cached = resolver_cache.get_by_href(href);
			if (cached != null)
				return cached;
			try
			{
				Object r = null;
				Optional<XSL_uri_resolver_cache.Resolver_cache_type>  cache_type = Optional.empty();
				if (original != null)
				{
					String h = "".equals(href) ? base : href;
					r = original.resolve(h, base);
					cache_type = original.cache_type();
				}

				if (r == null)
					for (XSL_uri_resolver i : resolvers)
					{
						r = i.resolve(href, base);
						if (r != null)
						{
							cache_type = i.cache_type();
							break;
						}
					}

				// Managed documents are switched to their RICH state before conversion so the
				// stylesheet sees the full document.
				if (r instanceof Managed_document)
					((Managed_document) r).turn_into(Managed_document.StateType.RICH);

				Source result = convertResult(r);
				// stream based sources can be read only once, so they are never cached
				if (result instanceof SAXSource)
					return result;
				if (result instanceof StreamSource)
					return result;

				// Only results whose resolver declared a cache type are stored, under that type.
				if (cache_type.isPresent())
					resolver_cache.cache(href, result, cache_type.get());

				if (result == null)
					Error_support.report(new RuntimeException("error resolve uri " + href + " base: " + base));
				return result;
			}
			finally
			{
				// Time is added per href to the current profile only while it has a positive
				// count; the entry for an href is created on its first call.
				long finish = System.nanoTime() - start;
				Runtime_stat profile = Runtime_stat.current();
				if (profile != null && profile.count > 0)
				{
					Runtime_stat.ProfileResolve resolve = profile.resolves.get(href);
					if (resolve == null)
					{
						resolve = new Runtime_stat.ProfileResolve();
						profile.resolves.put(href, resolve);
					}
					resolve.calls++;
					resolve.time += finish;
				}
			}
		}
	}

}
