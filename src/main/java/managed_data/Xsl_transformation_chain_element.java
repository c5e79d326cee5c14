/*
 * Runs one XSL stylesheet as a step of a transformation chain. It calls the managed document's
 * pre-transform and post-transform hooks around the work. The transformer gets the chain's SAX
 * receivers, the hash generator and, for model documents, the field loader, plus the scope's
 * resolvers and parameters. It turns the scope's document into a Tiny or JAXP document, stores
 * that as the chain's current DOM result, and wraps it in a new scope.
 */
package managed_data;

import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.IOException;
import java.util.function.Function;

import org.xml.sax.ContentHandler;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;
import ixrerix.saxon.Tiny_document;

public class Xsl_transformation_chain_element extends Transformation_chain_element {
    private final Managed_stylesheet stylesheet;

    public Xsl_transformation_chain_element(Managed_stylesheet stylesheet) {
        // This default criterion returns true for every scope.
        this(stylesheet, doc -> true);
    }

    public Xsl_transformation_chain_element(Managed_stylesheet stylesheet, Function<Transformation_scope, Boolean> transformation_criterion) {
        super(transformation_criterion);
        this.stylesheet = stylesheet;
    }

    @Override
    public boolean wasModified() throws IOException {
        // A fresh transformer is built for the stylesheet only to ask whether the stylesheet has
        // changed.
        return XSL_transformer.create(stylesheet).wasModified();
    }

    @Override
    protected Transformation_scope transform(Transformation_scope transformation_scope) {
        Abstract_document managed_document = transformation_scope.managed_document;
        managed_document.on_pre_transform(transformation_scope.document, stylesheet, transformation_scope.parameters);
        try {
            // An XSLException from the transform is wrapped in a RuntimeException, so this method
            // throws no checked exception.
            Transformation_scope scope = transform(transformation_scope, document_result_type());
            managed_document.on_post_transform(scope.document, stylesheet);
            return scope;
        } catch (XSLException e) {
                throw new RuntimeException(e);
        }
    }

    private void initialize_receivers( Transformation_scope transformation_scope, XSL_transformer transformer) {
        boolean is_last = transformation_scope.transformationChain.transformation_chain
            .indexOf(Xsl_transformation_chain_element.this) == transformation_scope.transformationChain.transformation_chain.size()-1;

        // Register SAX-Receiver der Transformationskette
        for (ContentHandler receiver : transformation_scope.transformationChain.sax_receivers()) {
            // Receivers are registered in a fixed order: the chain's receivers first, then the
            // hash generator, then the field loader for model documents.
            transformer.receiver(receiver);
        }
        // Der hash generator empfängt das Ergebnis dieser Transformation.
        transformer.receiver(transformation_scope.receiving_hash_generator);

        // Registriere den Field Loader des Modell-Dokuments als Receiver.
        if (transformation_scope.managed_document.is_model()) {
            // This cast assumes any document that reports is_model() is a Managed_document, or a
            // ClassCastException is thrown.
            Managed_document managed_document = (Managed_document) transformation_scope.managed_document;
            transformer.receiver(managed_document.configuration().getFieldLoader( managed_document));
        }
    }

    public Transformation_scope transform( Transformation_scope transformation_scope, Xml.DocumentType document_result_type) throws XSLException {
        XSL_transformer transformer = XSL_transformer.create(stylesheet);
        initialize_receivers(transformation_scope, transformer);

        transformer.setOutputResolver(transformation_scope.outputResolver);
        transformer.setURIResolver(transformation_scope.uriResolver);
        if (transformation_scope.parameters != null) {
            // Copying happens under the map's lock, so other code that locks the same map cannot
            // change it mid-copy. Each key is turned into a string, and its value is looked up by
            // that string.
            synchronized (transformation_scope.parameters) {
                for (Object name : transformation_scope.parameters.keySet())
                    transformer.setParameter(name.toString(), transformation_scope.parameters.get(name.toString()));
            }
        }

        // TINY_TREE selects Tiny_document, and every other type, including null, selects
        // JAXP_document.
        Class<? extends XmlDocument> implementation_class = (document_result_type == Xml.DocumentType.TINY_TREE)
            ? Tiny_document.class : JAXP_document.class;


        XmlDocument result_document = (XmlDocument) transformer.transform( transformation_scope.document, implementation_class);

        transformation_scope.managed_document.onTransform(transformation_scope.document, result_document, stylesheet);

        // The result is stored on the chain, so the chain holds the output of the most recent
        // step.
        transformation_scope.transformationChain.current_dom_result = result_document;

        // The new scope keeps the same managed document, parameters, resolvers, hash generator and
        // chain, and only the document is replaced.
        return new Transformation_scope( transformation_scope.managed_document, result_document,
            transformation_scope.parameters, transformation_scope.outputResolver, transformation_scope.uriResolver, transformation_scope.receiving_hash_generator,
            transformation_scope.transformationChain);
    }
}
