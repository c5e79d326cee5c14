/*
 * Adapts the XSLT transformer to Saxon. It configures each transformer factory around one shared
 * static Configuration and keeps inputs and outputs as Saxon tiny trees where the requested types
 * allow. create_result and convert_result work as a pair: for a Tiny_document result type, the
 * first hands the transformation a TinyBuilder and the second wraps the tree it built.
 * createSource and the nested resolver adapter reduce the project's document wrappers to Saxon
 * NodeInfo sources. configure_resolvers attaches resolver, error and message hooks to each
 * transformer, and SAXON_ACCESSOR offers parsing, XPath and serialization over the same
 * Configuration.
 */
package fad.xml.dom;

import fad.app.impl.Application;
import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.LogUtils;
import fad.util.SystemUtil;
import fad.xml.Saxon_configuration;
import fad.xml.Saxon_serializer_factory;
import fad.xml.TimeProfilingListener;
import fad.xml.Transformer_factory_cache;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import managed_data.Abstract_document;
import managed_data.Managed_document;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;
import ixrerix.saxon.Tiny_document;
import ixrerix.saxon.Tiny_node;

public class XSL_20_transformer extends XSL_transformer {

    public XSL_20_transformer() {
    }

    public XSL_20_transformer(Stylesheet xsl) {
        super(xsl);
    }

    /**
     * Applies Saxon feature settings to the given factory and returns it. Line numbering follows
     * IDE mode, while timing, traced compilation and the TimeProfilingListener switch on together
     * only in the "timing" debug mode. The trace listener and error-listener class are set on the
     * static config, not on the factory, so every factory built here shares them.
     */
    private static TransformerFactory configure(final TransformerFactory transformerFactory) {
        transformerFactory.setAttribute("http://saxon.sf.net/feature/configuration", config);
        transformerFactory.setAttribute("http://saxon.sf.net/feature/linenumbering", SystemUtil.IDE_MODE);
        // Keeps doc() calls from being evaluated while the stylesheet compiles, so documents are
        // fetched through the resolver when the transformation runs.
        transformerFactory.setAttribute("http://saxon.sf.net/feature/preEvaluateDocFunction", false);
        transformerFactory.setAttribute("http://saxon.sf.net/feature/timing", SystemUtil.isDebugMode("timing"));
        transformerFactory.setAttribute("http://saxon.sf.net/feature/compile-with-tracing", SystemUtil.isDebugMode("timing"));
        if (SystemUtil.isDebugMode("timing"))
            config.setTraceListener(new TimeProfilingListener());
        config.setConfigurationProperty("http://saxon.sf.net/feature/errorListenerClass", XSLErrorListener.class.getName());
        return transformerFactory;
    }

    /**
     * config is a static field set during class initialization, so it already exists before any
     * call here can run.
     */
    protected static TransformerFactory createTransformerFactory(Class<? extends TransformerFactory> transformerFactoryClass) {
        return configure(new Transformer_factory_cache(BeanUtil.instantiate(transformerFactoryClass)));
    }

    /**
     * One Saxon Configuration shared by all factories, the serializer factory and SAXON_ACCESSOR;
     * it must stay declared above those two fields, since static initializers run in textual
     * order.
     */
    final public static Configuration config = new Saxon_configuration();

    private static final Saxon_serializer_factory saxon_serializer_factory = new Saxon_serializer_factory(config);

    private static final SaxonAccessor SAXON_ACCESSOR = new SaxonAccessor() {

        @Override
        public Source getTinyTree(String xmlBody) {
            return tiny_tree_for(new StreamSource(new StringReader(xmlBody)));
        }

        @Override
        public Object evaluate(String xPathExpr, Object root, QName returnType, boolean ns_enabled) throws XPathExpressionException {
            return Xml.evalXPath(xPathExpr, root, returnType);
        }

        @Override
        public Result createTinyBuilder() {
            // The builder's pipeline comes from the shared config, so the tree belongs to the same
            // Configuration as the compiled stylesheets; line numbers are kept only in debug mode.
            final PipelineConfiguration pipe = config.makePipelineConfiguration();
            final TinyBuilder result = new TinyBuilder(pipe);
            result.setLineNumbering(Application.isDebugMode());
            return result;
        }

        private Source create_tiny_tree(AugmentedSource src) throws XPathException {
            src.setLineNumbering(Application.isDebugMode());
            return config.buildDocumentTree(src).getRootNode();
        }

        private Source create_tiny_tree(Source source) throws XPathException {
            // The system id is read first and set on the AugmentedSource explicitly, so the built
            // tree keeps the original base URI for relative references.
            final String UID = source.getSystemId();
            final AugmentedSource asource = AugmentedSource.makeAugmentedSource(source);
            asource.setSystemId(UID);
            return create_tiny_tree(asource);
        }

        @Override
        public Source tiny_tree_for(Source source) {
            try {
                // A tree that is already a TinyDocumentImpl is returned unchanged instead of being
                // rebuilt.
                if ((source instanceof TinyDocumentImpl)) {
                    return (source);
                }
                return create_tiny_tree(source);
            } catch (XPathException e) {
                // Parse failures surface as unchecked exceptions; any other exception is only
                // debug-logged and the method returns null, so callers must handle a null tree.
                throw new RuntimeException(e);
            } catch (Exception e) {
                Assert.debug(e);
            }
            return null;
        }

        @Override
        public String serialize(Source top_node) {
            final StringWriter result = new StringWriter();
            serialize(top_node, new StreamResult(result), false);
            return result.toString();
        }

        @Override
        public Result serialize(Source top_node, Result result, boolean include_xml_decl) {
            try
            {
                // Output is always indented XML; the flag only decides the declaration, e.g.
                // include_xml_decl true sets OMIT_XML_DECLARATION to "no".
                Properties properties = new Properties();
                properties.setProperty(OutputKeys.METHOD, "xml");
                properties.setProperty(OutputKeys.INDENT, "yes");
                properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, include_xml_decl ? "no" : "yes");
                // top_node must be a NodeInfo, such as a tree from tiny_tree_for; any other Source
                // fails the cast with ClassCastException.
                QueryResult.serialize(this.cast_to_node_info(top_node), result, properties);


                return result;
            } catch (XPathException e) {
                Assert.debug(e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public NodeInfo cast_to_node_info(Object o) {
            return (NodeInfo) o;
        }
    };

    public static SaxonAccessor getSaxonAccessor() {
         return SAXON_ACCESSOR;
    }

    @Override
    protected <R> Result create_result(Object under, Class<R> result_class) {
        // JAXP_node types always go to the superclass, even if they also match a tiny type. An
        // XmlDocument request recurses with the input's own class, so the output kind follows the
        // input: when that class is a Tiny_document type, a TinyBuilder is used. This path needs a
        // non-null under.
        final boolean destination_node_promised = !JAXP_node.class.isAssignableFrom(result_class);
        if (destination_node_promised && Tiny_document.class.isAssignableFrom(result_class)) {
            return getSaxonAccessor().createTinyBuilder();
        } else if (destination_node_promised && XmlDocument.class.isAssignableFrom(result_class)) {
            return create_result(null, under.getClass());
        }
        return super.create_result(under, result_class);
    }

    @Override
    protected Source createSource(Object obj) {
        // The superclass gets the first try; only inputs it cannot handle reach the tiny-tree
        // cases, and anything else still yields null.
        Source result = super.createSource(obj);
        if (result == null) {
            Class the_class = obj.getClass();
            if (Document.class.isAssignableFrom(the_class)) {
                // A Document wrapper is unwrapped to its implementation so a Tiny_document inside
                // it is found by the next check.
                obj = ((Document) obj).getImplementation();
                the_class = obj.getClass();
            }
            if (Tiny_document.class.isAssignableFrom(the_class)) {
                result = ((Tiny_document) obj).getNodeInfo();
            }
        }
        return result;
    }

    /**
     * Adapts an OutputResolver to Saxon's OutputURIResolver, turning its IOExceptions into
     * TransformerExceptions.
     */
    private static class Output_uri_resolver implements OutputURIResolver {

        private final OutputResolver original;

        private Output_uri_resolver(OutputResolver original) {
            this.original = original;
        }

        @Override
        public void close(Result result) throws TransformerException {
            try {
                original.close(result);
            } catch (IOException ex) {
                throw new TransformerException(ex);
            }
        }

        @Override
        public OutputURIResolver newInstance() {
            // Each new adapter wraps the same OutputResolver object, so any state kept there is
            // shared between instances.
            return new Output_uri_resolver(original);
        }

        @Override
        public Result resolve(String href, String base) throws TransformerException {
            try {
                final Object resolved = original.resolve(href, base);
                // A resolved object that is not a Result becomes null, which leaves the
                // destination to Saxon's standard output resolver.
                return resolved instanceof Result ? (Result) resolved : null;
            } catch (IOException ex) {
                throw new TransformerException(ex);
            }
        }

    }

    @Override
    protected Transformer configure_resolvers(Transformer result) {
        // The URI resolver is set through the JAXP interface and so works on any Transformer; the
        // output resolver, error listener and message emitter below need Saxon's controller and
        // are skipped for other implementations.
        if (resolver != null) {
            result.setURIResolver(new Saxon_uri_resolver_adapter(resolver));
        }
        if (result instanceof TransformerImpl) {
            TransformerImpl impl = (TransformerImpl) result;
            XsltController controller = impl.getUnderlyingController();
            if (outputResolver != null) {
                controller.setOutputURIResolver(new Output_uri_resolver(outputResolver));
            }
            controller.setErrorListener(new StandardErrorListener());
            controller.setMessageEmitter(new Standard_message_emitter());
        }
        return result;
    }

    @Override
    protected <R> R convert_result(Result result, Class<R> result_class) {
        // This branch relies on create_result having supplied a TinyBuilder for the same result
        // class, or the cast fails. The built root is wrapped as a Tiny_node, or null is returned
        // when nothing was built.
        if (!JAXP_node.class.isAssignableFrom(result_class) && (Tiny_node.class.isAssignableFrom(result_class) || Tiny_document.class.isAssignableFrom(result_class))) {
            TinyBuilder xdm = (TinyBuilder) result;
            final NodeInfo current_root = xdm.getCurrentRoot();
            return current_root == null ? null : (R) Tiny_node.wrap((TinyDocumentImpl) current_root.getRoot());
        }
        return super.convert_result(result, result_class);
    }

    /**
     * Resolver to tinytree.
     *
     * @see XSL_uri_resolver
     */
    public class Saxon_uri_resolver_adapter extends URIResolverAdapter {

        public Saxon_uri_resolver_adapter(XSL_uri_resolver resolver) {
            super(resolver);
        }

        @Override
        protected Source convertResult(Object result) {
            // Checks run from most to least specific: Sources pass through, and document wrappers
            // are reduced to a Saxon NodeInfo before the superclass conversion is tried.
            if (result instanceof Source) {
                return (Source) result;
            }

            if (result instanceof Abstract_document) {
                final Abstract_document asRichDocument = (Abstract_document) result;
                // A managed document is switched to its RICH state first so its XML root element
                // can be read; a document without a root element resolves to null.
                if (asRichDocument instanceof Managed_document) {
                    ((Managed_document) asRichDocument).turn_into(Managed_document.StateType.RICH);
                }
                if (asRichDocument.xml_root_element() == null) {
                    return null;
                }
                result = asRichDocument.xml_root_element().owner_document();
            }

            if (result instanceof Document && ((Document) result).getImplementation() instanceof Tiny_node) {
                return ((Tiny_node) ((Document) result).getImplementation()).getNodeInfo();
            }

            if (result instanceof Tiny_node) {
                return ((Tiny_node) result).getNodeInfo();
            }

            if (result instanceof DOMResult) {
                return new DOMSource(((DOMResult) result).getNode());
            }

            // The superclass conversion runs last; if it yields nothing, a TinyBuilder still
            // supplies the root of the tree it built.
            Source source = super.convertResult(result);
            if (source == null && result instanceof TinyDocumentImpl) {
                return (TinyDocumentImpl) result;
            }
            if (source == null && result instanceof TinyBuilder) {
                return ((TinyBuilder) result).getCurrentRoot();
            }
            return source;
        }

    }

    /**
     * Sends warnings and errors to each log group as message text; fatal errors are only
     * debug-logged and not rethrown.
     */
    private class Error_listener implements ErrorListener {

        private final Set<String> log_groups = new HashSet<String>();

        public Error_listener(Set<String> log_groups) {
            // The groups are copied, so later changes to the caller's set do not change where
            // messages go.
            this.log_groups.addAll(log_groups);
        }

        @Override
        public void warning(TransformerException tex) {
            for (String group : log_groups) {
                LogUtils.warn(group, tex.getMessage());
            }
        }

        @Override
        public void error(TransformerException tex) {
            for (String group : log_groups) {
                LogUtils.error(group, tex.getMessage());
            }
        }

        @Override
        public void fatalError(TransformerException tex) {
            Assert.debug(tex);
        }
    }
}
