/*
 * Keeps a readable XSLT call stack while a stylesheet runs, so it can be printed when something
 * goes wrong. As a Saxon TraceListener, it gets an enter for each traced instruction and a
 * matching leave. enter pushes a StackElement with a display name, line and file onto a per-thread
 * stack, and leave pops it. open gives the thread a fresh stack, and close empties it. The static
 * print methods write the stack innermost first, either for the current thread or for
 * latest_stack, the stack last touched by any thread.
 */
package fad.xml;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.InstructionInfo;

public class StackTraceListener implements TraceListener {

  public static class StackElement {
    public String element;
    public int line;
    public String file;

    public StackElement(String element, int line, String file) {
      this.element = element;
      this.line = line;
      this.file = file;
    }
  }


  private static final ThreadLocal<Stack<StackElement>> STACK_TRACES = new ThreadLocal<>();
  /**
   * Shared across threads: each enter or leave stores its own thread's stack here, so print()
   * shows whichever thread traced most recently.
   */
  private static Stack<StackElement> latest_stack;

  @Override
  public void setOutputDestination(Logger logger) {
  }

  /**
   * Called at start
   */
  @Override
  public void open(Controller controller) {
    STACK_TRACES.set(new Stack<>());
  }

  /**
   * Called at end
   */
  @Override
  public void close() {
    STACK_TRACES.get().clear();
  }

  /**
   * Called when an instruction in the stylesheet gets processed
   */
  @Override
  public void enter(InstructionInfo instruction, XPathContext context_obj) {
    int tag = instruction.getConstructType();

    String name = tagName(tag);
    // tagName yields null for code 2009, so that code gets this fixed label here.
    if (name == null && tag == 2009) {
      name = "call-function";
    }

    String nodevalue = null;

    if (instruction.getObjectName() != null) {
      nodevalue = instruction.getObjectName().getDisplayName();
    }

    // Name fallback order: the object's own name, then the "name" property, then the "match"
    // property.
    if (nodevalue == null) {
      nodevalue = (String) instruction.getProperty("name");
    }
    if (nodevalue == null) {
      nodevalue = (String) instruction.getProperty("match");
    }

    // A literal result element is shown by its own name alone. For other constructs the value is
    // quoted after the construct name: an instruction named xsl:template with match "/" shows as
    // xsl:template "/".
    if ("LRE".equals(name) && nodevalue != null) {
      name = nodevalue;
    } else if (name != null && nodevalue != null) {
      name += " \"" + nodevalue + "\"";
    }

    if (name != null && name.length() == 0) {
      name = null;
    }

    int line = instruction.getLineNumber();
    String file = instruction.getSystemId();

    latest_stack = STACK_TRACES.get();
    // Pushed even when the name is null, so that each enter has an element for its leave to pop;
    // unnamed entries are skipped only when printing.
    latest_stack.push(new StackElement(name, line, file));
  }

  /**
   * Called after an instruction finishes processing
   */
  @Override
  public void leave(InstructionInfo instruction) {
    // Pops only when the stack is non-empty, and discards any exception, so tracing can never
    // break the transformation.
    try {
      latest_stack = STACK_TRACES.get();
      if (latest_stack != null && latest_stack.size() > 0) {
        latest_stack.pop();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Called when the current item changes
   */
  @Override
  public void startCurrentItem(Item item) {

  }

  /**
   * Called when the current item ceases to be the current item
   */
  @Override
  public void endCurrentItem(Item item) {
  }

  /**
   * Prints latest_stack, not the calling thread's stack, so it reports the most recently traced
   * thread.
   */
  public static void print() {
    printStackTrace(latest_stack, new PrintWriter(System.err));
  }

  public static void printStackTrace() {
    printStackTrace(System.err);
  }

  public static void printStackTrace(PrintStream stream) {
    printStackTrace(new PrintWriter(stream));
  }

  public static void printStackTrace(PrintWriter writer) {
    printStackTrace(STACK_TRACES.get(), writer);
  }

  /**
   * Prints from the top of the stack down, one "\tat name (file:line)   (path:line)" line per
   * named entry; a missing or empty stack gives "No XSLT stack". The writer is flushed but not
   * closed, so System.err stays usable.
   */
  private static void printStackTrace(Stack<StackElement> stack, PrintWriter writer) {
    try {
      if (stack == null || stack.size() == 0) {
        writer.append("No XSLT stack");
        return;
      }

      writer.append("Current XSLT stack\n");

      for (int i = stack.size() - 1; i >= 0; i--) {
        StackElement elem = stack.get(i);

        if (elem.element != null) {
          writer.append(String.format("\tat %s (%s:%s)   (%s:%s)\n", elem.element, fileName(elem.file), elem.line, elem.file, elem.line));
        }
      }
    } catch (Exception e) {
      writer.append("XSLT stack printing failed");
    } finally {
      writer.flush();
    }
  }

  /**
   * Keeps the part after the last '/', so "file:/x/main.xsl" gives "main.xsl"; a name with no
   * slash is returned whole, and null stays null.
   */
  private static String fileName(String qualifiedName) {
    if (qualifiedName == null) {
      return null;
    }
    int pos = qualifiedName.lastIndexOf('/');
    if (pos > -1) {
      return qualifiedName.substring(pos + 1);
    }
    return qualifiedName;
  }


  /**
   * Get a name to represent an element in the stylesheet.
   *
   * @param tag - The name code
   * @return A name to represent the element
   */
  public static String tagName(int tag) {
    // Codes below 1024 are looked up in Saxon's standard names; higher codes use the fixed table
    // below, and any other code gives null.
    if (tag < 1024) {
      return StandardNames.getDisplayName(tag);
    }

    switch (tag) {
      case 2006:
        return "LRE";
      case 2007:
        return "ATTR";
      case 2013:
        return "xsl:variable";
      case 2041:
        return "user-trace";
      case 2005:
        return "extension-instruction";
    }
    return null;
  }
}
