/*
 * User-defined XSLT function that can memoise its results for each transformation. When memoising
 * is on, call first looks for a stored result under a key built from the argument values; on a
 * miss it runs the function and stores the result. The store is a map kept in the Controller's
 * user data under this function object and a fixed name, so each function has its own cache, and a
 * new transformation with a new controller starts empty.
 */
package fad.xml;

import java.util.HashMap;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Closure;

public class Saxon_user_function extends UserFunction {

  private final boolean memo_function;

  /**
   * Memoising is on by default.
   */
  public Saxon_user_function() {
    this(true);
  }

  public Saxon_user_function(boolean memo_function) {
    this.memo_function = memo_function;
  }

  @Override
  public boolean isMemoFunction() {
    return memo_function;
  }


  @Override
  public Sequence call(XPathContext context, Sequence[] actualArgs) throws XPathException {
    Sequence result = null;
    if (isMemoFunction()) {
      // A null from the lookup counts as a miss, and the function body then runs.
      result = cached_value(context, actualArgs);
      if (result != null) {
        return result;
      }
    }

    result = super.call(context, actualArgs);
    if (isMemoFunction()) {
      cache_value(context, actualArgs, result);
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  private Sequence cached_value(XPathContext context, Sequence[] actualArgs) throws XPathException {

    // cache_value creates the map lazily, so until the first result is stored there is no map and
    // every call is a miss.
    HashMap<String, Sequence> map = (HashMap<String, Sequence>) context.getController().getUserData(this, "memo-function-cache");
    if (map == null) {
      return null;
    }
    return map.get(combined_key(actualArgs));
  }

  @SuppressWarnings("unchecked")
  private void cache_value(XPathContext context, Sequence[] actualArgs, Sequence result) throws XPathException {

    if (result instanceof Closure) {
      // lazily evaluated results are not cached

      return;

    }

    Controller controller = context.getController();
    // The map is created on first use and stored under the same key object and name that
    // cached_value reads.
    HashMap<String, Sequence> map = (HashMap<String, Sequence>) controller.getUserData(this, "memo-function-cache");
    if (map == null) {
      map = new HashMap<>(32);
      controller.setUserData(this, "memo-function-cache", map);
    }

    map.put(combined_key(actualArgs), result);
  }

  /***
   * Builds a cache key from the argument values: node ids for nodes,
   * type name and string value for atomic items.
   *
   * @param actualArgs
   * @return
   * @throws XPathException
   */
  private final String combined_key(Sequence[] actualArgs) throws XPathException {

    FastStringBuffer buffer = new FastStringBuffer(120);

    // Example: for the arguments (a node, the string "a"), the key is the node's generated id,
    // \001, \002, then the string's type name, "/", "a", \001, \002. The separators keep ("ab")
    // apart from ("a","b"), because \002 ends each argument. An empty sequence adds only \002.
    for (int i = 0; i < actualArgs.length; i++) {
      SequenceIterator iter = actualArgs[i].iterate();

      while (true) {
        Item item = iter.next();
        if (item == null) {
          break;
        }
        if (item instanceof NodeInfo) {
          NodeInfo node =
            (NodeInfo) item;

          // Nodes are identified by generated id, not by content, so two different nodes with the
          // same content give different keys.
          node.generateId(buffer);
        } else {
          buffer.append("" +
            Type.displayTypeName(item));
          buffer.append('/');
          buffer.append(item.getStringValueCS());
        }

        // item separator
        buffer.append('\001');
      }

      // argument separator
      buffer.append('\002');
    }

    return buffer.toString();
  }

}
