/*
 * Replaces Swing's repaint manager to watch for two things. Each dirty-region or invalidation
 * request is checked. If it comes from a thread other than the event dispatch thread for a showing
 * component, and the stack-based filters do not excuse it, the request is logged with a stack
 * trace and the component's parent chain on standard output. After each volatile offscreen buffer
 * request, RepaintManager's internal volatile image map is checked, and the cached buffers are
 * dropped when it holds more than three entries.
 */
package fad.swingXt;

import fad.util.BeanUtil;
import fad.util.Soft_reference;
import fad.util.SystemUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.VolatileImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

// A RepaintManager that reports access to shown Swing components from outside
// the event dispatch thread, and clears cached volatile images when too many
// have accumulated.
public class Swing_repaint_manager extends RepaintManager {
    private int tabCount = 0;
    /**
     * Always true, so only components that are showing are checked.
     */
    private final boolean checkIsShowing = true;
    /**
     * RepaintManager's own map of volatile images per graphics configuration, fetched lazily in
     * clear_leaky_images.
     */
    private Map<GraphicsConfiguration, VolatileImage> volatile_image_map;
    /**
     * Weak so that a remembered component can still be garbage collected; it suppresses a repeated
     * report for the same component.
     */
    private WeakReference<JComponent> last_component;
    
    public Image getVolatileOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
        Image i = super.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
        // The check runs after the superclass call, so a buffer just created for a new graphics
        // configuration is already counted.
        clear_leaky_images(false);
        return i;
    }
    
    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        check_thread_violations(c);
        super.addDirtyRegion(c, x, y, w, h);
    }
    
    public void addInvalidComponent(JComponent c) {
        check_thread_violations(c);
        super.addInvalidComponent(c);
    }
    
    private void check_thread_violations(final JComponent c)
    {
        if (SwingUtilities.isEventDispatchThread())
            return;
        
        if (c.isShowing() || !checkIsShowing)
        {
            boolean repaint = false;
            boolean fromSwing = false;
            boolean imageUpdate = false;
            
            // Frames run from this method outward to the thread's entry point. Each repaint frame
            // resets fromSwing, so fromSwing ends up true only when a javax.swing frame lies
            // outside the outermost repaint call. A user thread calling comp.repaint() passes, but
            // a javax.swing method that calls repaint internally is reported.
            for (StackTraceElement st : new Exception().getStackTrace())
            {
                final String className = st.getClassName();
                final String methodName = st.getMethodName();
                
                if (repaint && className.startsWith("javax.swing."))
                    fromSwing = true;
                
                if (repaint && "imageUpdate".equals(methodName))
                    imageUpdate = true;
                
                // JEditorPane.read and DefaultStyledDocument.setCharacterAttributes may run off the
                // event dispatch thread and are not reported.
                if (("read".equals(methodName) && className.startsWith("javax.swing.JEditorPane"))
                    || ("setCharacterAttributes".equals(methodName) && className.startsWith("javax.swing.text.DefaultStyledDocument"))) {
                    return;
                } else if ("repaint".equals(methodName)) {
                    repaint = true;
                    fromSwing = false;
                }
            }
            
            if (imageUpdate) {
                // Assume it's from the Toolkit thread... reduce the number of false positives.
                return;
            } else if (repaint && !fromSwing) {
                // repaint() is fine from any thread.
                return;
            } else if (Soft_reference.dereference(last_component) == c) {
                // Avoid *some* false positives, since we can't avoid them all.
                // Once we have a false positive, avoid it in the future.
                return;
            }
            
            // Remember c so that an immediately repeated violation on the same component is not
            // printed again.
            last_component = new WeakReference<>(c);
            
            SystemUtil.logger.warning("Access to realized (ever shown) UI components should be done only from the AWT event dispatch thread"+
                "revalidate(), invalidate() & repaint() is ok from any thread");
            
            System.out.println("----------Wrong Thread START");
            System.out.println(getStackTraceAsString(new Exception()));
            dumpComponentTree(c);
            System.out.println("----------Wrong Thread END");
        }
    }
    
    private String getStackTraceAsString(Exception ex)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ex.printStackTrace(ps);
        ps.flush();
        
        return baos.toString();
    }
    
    private synchronized void clear_leaky_images(boolean force) {
        // The map is looked up once and cached; the method is synchronized so concurrent buffer
        // requests do not race on this lazy lookup.
        if (volatile_image_map == null)
            volatile_image_map = BeanUtil.field(RepaintManager.class, this, Map.class, "volatileMap");
        
        // Shrinking and restoring the maximum buffer size drops the cached buffers.
        if (force || volatile_image_map.size() > 3) {
            // Reached with four or more cached images. The current maximum is saved first so that
            // restoring it leaves the configured limit unchanged.
            Dimension d = getDoubleBufferMaximumSize();
            setDoubleBufferMaximumSize(new Dimension(0,0));
            setDoubleBufferMaximumSize(d);
        }
    }
    
    private void dumpComponentTree(final Component c)
    {
        System.out.println("----------Component Tree");
        // tabCount is instance state used by the dump helpers and is reset at the start of each
        // dump.
        resetTabCount();
        
        Component parent = c;
        
        // Walks from c up to the top-level container, indenting each ancestor one tab deeper than
        // its child.
        while(parent != null)
        {
            printTabIndent();
            System.out.println(parent);
            printTabIndent();
            System.out.println("Showing:" + parent.isShowing() + " Visible: "+parent.isVisible());
            
            incrementTabCount();
            parent = parent.getParent();
        }
    }
    
    private void resetTabCount()
    {
        tabCount = 0;
    }
    
    private void incrementTabCount()
    {
        tabCount++;
    }
    
    private void printTabIndent()
    {
        for (int i=0; i<tabCount; i++)
            System.out.print("\t");
    }
}
