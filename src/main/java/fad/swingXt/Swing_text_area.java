package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.util.SystemUtil;

import java.awt.AWTKeyStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.text.Document;

/**
 * JTextArea with data binding and layered painting. If the platform uses Ctrl+Tab and
 * Ctrl+Shift+Tab for focus traversal, it swaps that: Tab and Shift+Tab move focus, and Ctrl+Tab
 * inserts a tab character.
 */
public class Swing_text_area extends JTextArea implements BindingSupport, Painter_support {

    /**
     * Constructs a new TextArea.  A default model is set, and the initial
     * string is null.  Word wrapping is turned off by default and
     * it can be turned on by the <code>setLineWrap(boolean)</code> method.
     */
    public Swing_text_area() {
        super();
        init();
    }

    /**
     * Constructs a new TextArea.  A default model is set, and initialized
     * to the specified text. Word wrapping is turned off by default and
     * it can be turned on by the <code>setLineWrap(boolean)</code> method.
     *
     * @param text the text to be displayed, or <code>null</code>
     */
    public Swing_text_area(String text) {
        super(text);
        init();
    }


    /**
     * Constructs a new empty TextArea with the specified number of
     * rows and columns.  A default model is set, and the initial string
     * is null.  Word wrapping is turned off by default and
     * it can be turned on by the <code>setLineWrap(boolean)</code> method.
     *
     * @param rows    the number of rows >= 0
     * @param columns the number of columns >= 0
     */
    public Swing_text_area(int rows, int columns) {
        super(rows, columns);
        init();
    }

    /**
     * Constructs a new TextArea with the specified text, and rows
     * and columns.  A default model is created, and word wrapping is
     * turned off by default and it can be turned on by the <code>setLineWrap(boolean)</code> method.
     *
     * @param text    the text to be displayed, or <code>null</code>
     * @param rows    the number of rows >= 0
     * @param columns the number of columns >= 0
     */
    public Swing_text_area(String text, int rows, int columns) {
        super(text, rows, columns);
        init();
    }

    /**
     * Constructs a new TextArea with the given document model, and defaults
     * for all of the other arguments (null, 0, 0).
     *
     * @param doc the model to use
     */
    public Swing_text_area(Document doc) {
        super(doc);
        init();
    }

    /**
     * Constructs a new TextArea with the specified number of rows
     * and columns, and the given model.
     *
     * @param doc     the model to use, or create a default one if null
     * @param text    the text to be displayed, <code>null</code> if none
     * @param rows    the number of rows >= 0
     * @param columns the number of columns >= 0
     * @throws IllegalArgumentException if the rows or columns arguments are
     *                                  negative.
     */
    public Swing_text_area(Document doc, String text, int rows, int columns) {
        super(doc, text, rows, columns);
        init();
    }

    /**
     * Shared setup run after every constructor's super call. On Mac the area gets a lowered etched
     * border. Elsewhere it borrows the look and feel's text field border so both kinds of field
     * look alike.
     */
    private void init() {
        // paintComponent delegates to ps, so ps has to exist before the component is first
        // painted.
        ps = new Paint_delegate_support_default<Swing_text_area>(this);
        invertFocusTraversalBehaviour();
        setFont(Swing.Fonts.label());
        if(SystemUtil.is_mac()){
            setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        }else {
            setBorder(UIManager.getBorder("TextField.border"));
        }
    }

    @Override
    public void setText(String t) {
        super.setText(t);
    }

    /**
     * Changes keys only when each traversal set holds exactly one stroke, forward is Tab with Ctrl
     * bits only, and backward is Tab with Ctrl/Shift bits only. Any other configuration is left
     * untouched.
     */
    @SuppressWarnings("unchecked")
    public void invertFocusTraversalBehaviour() {
        //Get current focus traversal action keys
        Set forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set backwardKeys = getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);

        //If both forward and backward key stroke sets are single elemented
        if (forwardKeys.size() == 1 && backwardKeys.size() == 1) {

            //Get first elements from both sets
            AWTKeyStroke forwardStroke = (AWTKeyStroke) forwardKeys.iterator().next();
            AWTKeyStroke backwardStroke = (AWTKeyStroke) backwardKeys.iterator().next();

            //Get modifiers for the forward and backward key strokes
            int forwardModifiers = forwardStroke.getModifiers();
            int backwardModifiers = backwardStroke.getModifiers();

            //If forward focus traversal is done by pressing ctrl+tab
            if (forwardStroke.getKeyCode() == KeyEvent.VK_TAB && (forwardModifiers & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK)) != 0 && (forwardModifiers & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK)) == forwardModifiers) {
                //If backward focus traversal is done by pressing ctrl+shift+tab
                if (backwardStroke.getKeyCode() == KeyEvent.VK_TAB && (backwardModifiers & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK)) != 0 && (backwardModifiers & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK)) == backwardModifiers) {
                    //Create a new set of keys for the forward traversal keys
                    Set newForwardKeys = new HashSet(1);
                    // Once plain Tab moves focus, typing Tab no longer inserts a tab character.
                    newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
                    //Set the new forward traversal keys
                    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.unmodifiableSet(newForwardKeys));

                    //Create a new set of keys for the backward traversal keys
                    Set newBackwardKeys = new HashSet(1);
                    newBackwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
                    //Set the new backward traversal keys
                    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.unmodifiableSet(newBackwardKeys));
                    // Ctrl+Tab is bound only when the swap happened, so tab characters can still
                    // be typed.
                    TextInserter.applyTabBinding(this);
                }
            }
        }
    }

    /**
     * Action that inserts a fixed string at the caret of one text area.
     */
    static class TextInserter extends AbstractAction {
        private final JTextArea textArea;
        private final String insertable;

        private TextInserter(JTextArea textArea, String insertable) {
            this.textArea = textArea;
            this.insertable = insertable;
        }

        public static void applyTabBinding(JTextArea area) {
            InputMap im = area.getInputMap(JComponent.WHEN_FOCUSED);
            // WHEN_FOCUSED means the stroke fires only while the area itself has focus. Putting
            // "tab" replaces any action stored under that name.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK), "tab");
            ActionMap am = area.getActionMap();
            am.put("tab", new TextInserter(area, "\t"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!textArea.isEditable()) {
                return;
            }
            // Inserts at the caret without removing a current selection.
            textArea.insert(insertable, textArea.getCaretPosition());
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Hints are set on the caller's graphics before copying so the copy inherits them.
        Swing.setup_text_anti_aliasing(g);
        // Painters draw on a copy so their transform, clip or composite changes do not reach the
        // caller's graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        ps.paint(g2, this, getWidth(), getHeight());
        g2.dispose();
    }

    private final DefaultBindingSupport bs = new DefaultBindingSupport(this);
    private Paint_delegate_support_default<Swing_text_area> ps;
    /**
     * Layer that draws the text area's own content. doPaint stays empty because paint does all the
     * work.
     */
    private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
        @Override
        public void paint(Graphics2D g, JComponent c, int width, int height) {
            // Qualified super call skips this class's paintComponent, which would otherwise
            // recurse through ps.
            Swing_text_area.super.paintComponent(g);
        }

        @Override
        public void doPaint(Graphics2D g, JComponent c, int width, int height) {
        }
    };

    @Override
    public void setPainter(Integer layer, Paint_delegate_base painter) {
        ps.setPainter(layer, painter);
    }

    @Override
    public List<Paint_delegate_base> getPainters() {
        return ps.getPainters();
    }

    @Override
    public Paint_delegate_base<JComponent> getComponentPainter() {
        return componentPainter;
    }

    @Override
    public void setComponentTransparency(float componentTransparency) {
        ps.setComponentTransparency(componentTransparency);
    }

    /**
     * Binding follows the display hierarchy: bind when added, unbind when removed.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        getBindingSupport().bind();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        getBindingSupport().unbind();
    }

    @Override
    public void unbind() {
        getBindingSupport().unbind();
    }


    private DefaultBindingSupport getBindingSupport() {
        return bs;
    }

    @Override
    public void setBindingPath(String bindingPath, Object bean) {
        getBindingSupport().setBindingPath(bindingPath, bean);
    }

    @Override
    public String getBindingPath() {
        return getBindingSupport().getBindingPath();
    }

    @Override
    public BindingContext getBindingContext() {
        return getBindingSupport().getBindingContext();
    }

    @Override
    public Binding getBinding() {
        return getBindingSupport().getBinding();
    }

    @Override
    public void remove_all_painters(Function<Paint_delegate_base, Boolean> predicate) {
        ps.remove_all_painters(predicate);
    }

}
