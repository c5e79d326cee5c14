/*
 * Sets up a Saxon configuration with one extension function, in:eval, and with user functions that
 * can memoise. Each user function this configuration creates is a Saxon_user_function carrying the
 * memo flag that Saxon passes in; the streamability argument is not used. in:eval takes an XPath
 * expression as a string at run time, compiles it with namespace prefixes taken from a scope node,
 * and evaluates it against a node.
 */
package fad.xml;

import fad.util.Assert;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class Saxon_configuration extends Configuration {

  /**
   * Namespace URI bound to the "in" prefix of eval's function name.
   */
  static String NAMESPACE = "http://xslt.example/ns";

  public Saxon_configuration() {
    super();
    // Registering here gives every instance of this configuration the in:eval function.
    registerExtensionFunction(new Eval());
  }

  @Override
  public UserFunction newUserFunction(boolean memo, FunctionStreamability streamability) {
    return new Saxon_user_function(memo);
  }

  /***
   * in:eval(node, xpath [, namespace-scope]) evaluates an XPath expression
   * with the given node as context item.
   */
  static class Eval extends ExtensionFunctionDefinition {

    public Eval() {
      super();
    }

    @Override
    public StructuredQName getFunctionQName() {
      return new StructuredQName("in", NAMESPACE, "eval");
    }

    @Override
    public int getMinimumNumberOfArguments() {
      return 2;
    }

    @Override
    public int getMaximumNumberOfArguments() {
      return 3;
    }

    @Override
    public boolean dependsOnFocus() {
      return true;
    }

    @Override
    public net.sf.saxon.value.SequenceType getResultType(net.sf.saxon.value.SequenceType[] sequenceTypes) {
      return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public net.sf.saxon.value.SequenceType[] getArgumentTypes() {
      // Argument types in order: the context node, the expression string, and an optional node
      // whose in-scope namespaces the expression may use.
      return new SequenceType[]{SequenceType.SINGLE_NODE, SequenceType.SINGLE_STRING, SequenceType.OPTIONAL_NODE};
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
      return new ExtensionFunctionCall() {

        /***
         *
         * @param context  The dynamic context for the evaluation
         * @param arguments The values of the actual arguments
         * @return the result of the expression; an XPathException is thrown if it could not be compiled or evaluated
         * @throws XPathException
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
          Sequence result = null;
          try {
            NodeInfo ctx_node = (NodeInfo) arguments[0].head();
            StringValue expression = (StringValue) arguments[1].head();

            NodeInfo ctx;
            // The third argument is used only when it is supplied and non-empty; otherwise the
            // context node also supplies the namespaces.
            if (arguments.length == 3 && arguments[2].head() != null) {
              ctx = (NodeInfo) arguments[2].head();
            } else {
              ctx = ctx_node;
            }

            // Each call builds a new Processor over the running configuration, so nested
            // expressions can use in:eval as well; nothing is cached, and the expression is
            // compiled on every call.
            Processor proc = new Processor(context.getConfiguration());
            XPathCompiler comp = proc.newXPathCompiler();

            // 8 = namespace axis: declare the in-scope namespaces of the scope node
            AxisIterator namespaces = ctx.iterateAxis((byte) 8);
            NamespaceNode ns = (NamespaceNode) namespaces.next();
            while (ns != null) {
              // Each namespace node of the scope node declares its prefix and URI in the compiler
              // before the expression is compiled.
              comp.declareNamespace(ns.getLocalPart(), ns.getStringValue());
              ns = (NamespaceNode) namespaces.next();
            }
            XPathSelector selector = comp.compile(expression.getStringValue()).load();
            // The context item is the first argument, even when a separate scope node supplied the
            // namespaces.
            selector.setContextItem(new XdmNode(ctx_node));
            result = selector.evaluate().getUnderlyingValue();
          } catch (SaxonApiException e) {
            Assert.debug("in:evaluate failed!");
            throw new XPathException(e);
          }
          return result;
        }
      };
    }
  }
}
