/*
 * Saxon's JAXP TransformerFactory, changed so that its transformers send output through
 * Saxon_serializer_factory.wrap. Both newTemplates overloads compile as usual, then rewrap the
 * compiled templates so that each transformer they create is rebuilt by
 * newTransformer(TransformerImpl); newTransformer(Source) does the same directly. The rebuilt
 * transformer shares the executable and XsltTransformer of the one Saxon made, and changes only
 * makeDestination.
 */
package fad.xml;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.jaxp.TemplatesImpl;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;

/***
 * If {@link fad.xml.dom.XSL_transformer#SAX_RECEIVERS_OUTPUT_PROPERTY} userdata is
 * present in controller, then it will be used to create a
 * {@link Receiver_proxy} as output receiver in
 * transform methods.
 *
 */
public class Saxon_transformer_factory extends TransformerFactoryImpl {

  public Saxon_transformer_factory() {
    super();
  }

  public Saxon_transformer_factory(Configuration config) {
    super(config);
  }

  @Override
  public Templates newTemplates(Source source) throws TransformerConfigurationException {
    // The cast relies on the superclass returning Saxon's TemplatesImpl, whose compiled
    // implementation is then reused.
    return newTemplates((TemplatesImpl) super.newTemplates(source));
  }

  @Override
  public Templates newTemplates(Source source, CompilerInfo info) throws TransformerConfigurationException {
    return newTemplates((TemplatesImpl) super.newTemplates(source, info));
  }

  private TemplatesImpl newTemplates(TemplatesImpl templates) {
    // A new TemplatesImpl over the same compiled executable; only newTransformer is overridden, so
    // the other template methods behave as in the parent.
    return new TemplatesImpl(templates.getImplementation()) {
      @Override
      public Transformer newTransformer() {
        return Saxon_transformer_factory.this.newTransformer((TransformerImpl) super.newTransformer());
      }
    };
  }

  private Destination wrap_destination(XsltTransformer transformer,
                                       Destination destination) {

    // The controller comes from the XsltTransformer, which is where Saxon_serializer_factory.wrap
    // later looks for the SAX handler list.
    return Saxon_serializer_factory.wrap(transformer.getUnderlyingController(), destination);
  }

  /**
   * Rebuilds the transformer around the same executable and XsltTransformer. Only the making of
   * the destination changes: every destination passes through Saxon_serializer_factory.wrap with this
   * transformer's controller.
   */
  private TransformerImpl newTransformer(TransformerImpl impl) {
    XsltExecutable executable = impl.getUnderlyingXsltExecutable();

    XsltTransformer transformer = impl.getUnderlyingXsltTransformer();

    return new TransformerImpl(executable, transformer) {

      @Override
      protected Destination makeDestination(Result result) throws XPathException {
        // super.makeDestination first builds the ordinary destination for the JAXP Result; wrap
        // then returns it unchanged or wraps it.
        return wrap_destination(transformer, super.makeDestination(result));
      }
    };
  }

  /**
   * Transformers made straight from a source get the same rebuilding as those made through
   * templates.
   */
  public Transformer newTransformer(Source source) throws TransformerConfigurationException {
    return newTransformer((TransformerImpl) super.newTransformer(source));
  }
}
