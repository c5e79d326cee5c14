/*
 * Splits the path into a function name (path[0]) and numeric arguments, then looks up a public
 * static java.lang.Math method by reflection whose name and number of parameters match and whose
 * parameters are all double, and wraps the value it returns in an r element.
 */
package net.evvemex.xml.xslt.resolve;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import managed_data.Managed_xsl_uri_resolver;

/**
 * Resolves math:function,arg,... to &lt;r&gt;value&lt;/r&gt;, the value of the java.lang.Math function
 * of that name on the numeric arguments (each given plainly or as name=value), e.g.
 * math:pow,2,10 gives &lt;r&gt;1024.0&lt;/r&gt;.
 */
public class MathURIResolver extends Managed_xsl_uri_resolver {

  public MathURIResolver() {
    super();
  }

  public MathURIResolver(Object context) {
    super(context);
  }

  @Override
  public Object handle(String[] path, String parent_ref) throws Exception {
    // Every segment after the name is an argument, so math:pow,2,10 gives args {2.0, 10.0}.
    final double[] args = new double[path.length - 1];
    for (int i = 1; i < path.length; i++) {
      final String p = path[i];
      final int eq = p.indexOf('=');
      // Only the text after the first '=' counts, so "b=10" reads as 10.0; text that is not a
      // number throws NumberFormatException.
      args[i - 1] = Double.parseDouble((eq >= 0 ? p.substring(eq + 1) : p).trim());
    }
    for (Method m : Math.class.getMethods()) {
      // Overloads taking int, long or float are skipped, so every argument passes as a double.
      if (m.getName().equals(path[0]) && Modifier.isStatic(m.getModifiers())
          && m.getParameterCount() == args.length && all_double(m.getParameterTypes())) {
        // invoke takes boxed Objects, so each double becomes a Double here.
        final Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
          values[i] = args[i];
        // Static methods need no receiver, hence null; string concatenation prints the result,
        // e.g. 1024.0 for pow(2, 10).
        return "<r>" + m.invoke(null, values) + "</r>";
      }
    }
    // Reached on an unknown name or a wrong argument count, e.g. math:pow,2.
    throw new IllegalArgumentException("no math function " + path[0] + " of " + args.length + " arguments");
  }

  private static boolean all_double(Class<?>[] types) {
    for (Class<?> t : types)
      if (t != double.class)
        return false;
    return true;
  }
}
