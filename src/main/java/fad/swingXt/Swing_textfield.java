/*
 * Adds to Swing's text field a layered painting stack, a data binding and a few focus rules.
 * Painting goes entirely through ps: componentPainter draws the stock field as one layer, and an
 * optional Placeholder_text adds or removes a hint layer as the text becomes empty or non-empty.
 * The binding in bs is bound in addNotify and unbound in removeNotify, so it is active only while
 * the field is in a displayable hierarchy. A permanent focus gain selects all the text, and a
 * permanent focus loss fires an action event. getText trims the text, and setText skips a value
 * equal to that trimmed text.
 */
package fad.swingXt;

import fad.swingXt.action.Swing_cut_copy_paste_helper;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.TextPaintDelegate;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.Swing_text_ui_addon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

import galteza.text.Strings;

public class Swing_textfield extends JTextField implements FocusListener, Painter_support, BindingSupport {

    public static final String UI_CLASS_ID = "TextFieldUI";
    /**
     * The placeholder sits one layer above the foreground layer of the painter support.
     */
    private static final int PLACEHOLDER_LAYER = Paint_delegate_support_default.FOREGROUND_LAYER + 1;

    private static final long serialVersionUID = 1L;
    /**
     * A value of -1 disables the focus jump that setNextFocusOnMax arms.
     */
    private int nextFocusOnMax = -1;

    private Paint_delegate_support_default<Swing_textfield> ps;
    private Placeholder_text placeholderText;
    /**
     * This property key tags placeholder painters, so they can be found and removed by predicate
     * without holding a reference to them.
     */
    public static String PLACEHOLDER = "placeholder";
    /**
     * Used as a layer in the painting stack. It calls JTextField.paint, so the stock field, with
     * its border and caret, is drawn at the position this layer holds in ps.
     */
    private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
        @Override
        public void paint(Graphics2D g, JComponent c, int width, int height) {
            Swing_textfield.super.paint(g);
        }
        @Override
        public void doPaint(Graphics2D g, JComponent c, int width, int height) {
        }
    };
    private Event_handler event_handler;

    public Swing_textfield() {
        this(0);
    }

    public Swing_textfield(String text) {
        super(text);
        init();
    }

    public Swing_textfield(int columns) {
        super(columns);
        init();
    }

    @Override
    public Paint_delegate_base<JComponent> getComponentPainter() {
        return componentPainter;
    }

    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    private void init() {
        addFocusListener(this);
        addMouseListener(new Swing_text_contextmenu_listener());
        setFocusable(true);
        putClientProperty("JComponent.roundRect", false);
        putClientProperty("JTextField.selectAllOnFocusPolicy", "always");
        Swing_cut_copy_paste_helper.setup(this);
        ps = new Paint_delegate_support_default<Swing_textfield>(this);
    }

    @Override
    public void setDocument(Document doc) {
        Document document = getDocument();
        if(document != null){
            document.removeDocumentListener(event_handler());
        }
        doc.addDocumentListener(event_handler());
        super.setDocument(doc);
    }

    private DocumentListener event_handler() {
        if(event_handler == null){
            event_handler = new Event_handler(this);
        }
        return event_handler;
    }

    /**
     * The text is stored only as a client property for the UI to read. It creates no
     * Placeholder_text, so getPlaceholderText does not reflect it.
     */
    public void setPlaceholderText(final String text){
        putClientProperty("JTextField.placeholderText", text);
    }

    public String getPlaceholderText(){
        if(placeholderText != null){
            return placeholderText.getText();
        }
        return null;
    }

    public void setPlaceholder(Placeholder_text placeholderText){
        this.placeholderText = placeholderText;
    }

    public Placeholder_text getPlaceholder(){
        if(placeholderText != null){
            return placeholderText;
        }
        return null;
    }

    /**
     * Paints the placeholder text while the field is empty. The constructor does not register this
     * object, so it must be added as a document listener and a focus listener to follow changes. c
     * must implement Painter_support, or the casts throw ClassCastException.
     */
    protected static class Placeholder_text implements DocumentListener, FocusListener {

        private final String text;
        private final JTextField c;
        private final TextPaintDelegate painter;

        /**
         * @param placeholder the placeholder to display
         * @param c           the component this placeholder is associated with
         */
        public Placeholder_text(String placeholder, JTextField c) {
            this.text = placeholder;
            this.c = c;
            ((Painter_support)c).remove_all_painters(p -> p.has_property(PLACEHOLDER));
            painter = new TextPaintDelegate<JTextField>(placeholder, c.getFont()){
                @Override
                public void doPaint(Graphics2D g, JTextField c, int width, int height) {
                    // Uses the font that calcFont gives for the field when it is non-null.
                    // Otherwise the graphics keeps its current font.
                    Font ofont = calcFont(c);
                    if(ofont != null){
                        g.setFont(ofont);
                    }
                    super.doPaint(g, c, width, height);
                }
            };
            painter.setHalign(SwingConstants.LEFT);
            painter.setPaintStretched(false);
            painter.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
            painter.setValign(SwingConstants.CENTER);
            painter.setFill(c.getDisabledTextColor());
            painter.setInsets(offsetInsets(c.getInsets(), 3, 0, 0, 0));
            painter.put_property(PLACEHOLDER, true);

            // Runs once at construction, so the placeholder shows at once if the field is already
            // empty.
            documentChange();
        }

        /**
         * Insets takes its arguments as top, left, bottom, right. For example, insets (2,4,2,4)
         * with left=3 give (2,7,2,4), shifting the placeholder 3 pixels right of the text start.
         */
        private static Insets offsetInsets(Insets insets, int left, int top, int right, int bottom) {
            return new Insets(insets.top + top, insets.left + left, insets.bottom + bottom, insets.right + right);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            documentChange();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            documentChange();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            documentChange();
        }

        private void documentChange() {
            updatePlaceholder();
        }

        @Override
        public void focusGained(FocusEvent e) {
            updatePlaceholder();
        }

        @Override
        public void focusLost(FocusEvent e) {
            updatePlaceholder();
        }

        /**
         * When c is a Swing_textfield, its trimming getText makes text of only whitespace count as
         * empty, so the placeholder shows over it.
         */
        protected void updatePlaceholder() {
            if (c.getText().isEmpty()) {
                ((Painter_support)c).setPainter(Swing_textfield.PLACEHOLDER_LAYER, painter);
            } else {
                ((Painter_support)c).remove_all_painters(p -> p.has_property(PLACEHOLDER));
            }
        }

        public String getText() {
            return text;
        }

    }

    /**
     * Each call adds another key listener, and all of them read the shared field, so the latest
     * max applies. For example, with max 4, focus moves on only when the trimmed length is exactly
     * 4. Trailing spaces do not count, and a longer text never triggers the jump.
     */
    public void setNextFocusOnMax(int max) {
        this.nextFocusOnMax = max;
        addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                Swing.dispatch_to_edt(() -> { nextFocus(); });
            }
            @Override
            public void keyPressed(KeyEvent e) {
            }
            @Override
            public void keyReleased(KeyEvent e) {
            }
            private void nextFocus() {
                if (nextFocusOnMax > -1 && getText().length() == nextFocusOnMax) {
                    transferFocus();
                }
            }
        });
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (!e.isTemporary()) {
            selectAll();
            repaint();
        }
    }

    @Override
    public void setBackground(Color bg){
        super.setBackground(bg);
    }

    @Override
    public void setOpaque(boolean isOpaque) {
        super.setOpaque(isOpaque);
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (!e.isTemporary()) {
            fireActionPerformed();
            repaint();
        }
    }


    /**
     * Demo with a null layout. Only the two fields get bounds. The combo box, the struts and the
     * glue keep a size of zero, so they do not show.
     */
    public static void main(String[] args) {
        Swing.swing_initialize();
        JFrame frame = new JFrame();
        JPanel pn = new Swing_panel();
        pn.setLayout(null);
        pn.setBorder(new EmptyBorder(5, 5, 5, 5));
        {
            frame.setLayout(new BorderLayout(3, 3));
            {
                final Swing_textfield Swing_textfield = new Swing_textfield();
                Swing_filter_field Swing_filter_field = new Swing_filter_field();
                Swing_textfield.setLocation(10, 10);
                Swing_textfield.setSize(100, 25);
                Swing_filter_field.setLocation(10, 50);
                Swing_filter_field.setSize(100, 25);
                pn.add(new JComboBox());
                pn.add(Box.createHorizontalStrut(3));
                pn.add(Swing_textfield);
                pn.add(Box.createHorizontalStrut(3));
                pn.add(Swing_filter_field);
                pn.add(Box.createGlue());
                frame.add(pn, BorderLayout.CENTER);
            }
        }
        frame.setSize(640, 480);
        frame.setVisible(true);

    }

    /**
     * The text is always returned without leading or trailing whitespace. Any code that compares
     * text, including setText and the placeholder check, sees the trimmed form.
     */
    @Override
    public String getText() {
        return super.getText().trim();
    }

    public void setPainters(Map<Integer, List<Paint_delegate_base>> painters){
        ps.setPainters(painters);
    }

    @Override
    public List<Paint_delegate_base> getPainters() {
        return ps.getPainters();
    }

    @Override
    public void setComponentTransparency(float componentTransparency) {
        ps.setComponentTransparency(componentTransparency);
    }

    @Override
    public void setPainter(Integer layer, Paint_delegate_base transl) {
        ps.setPainter(layer, transl);
    }

    @Override
    public void paint(Graphics g) {
        Swing.setup_text_anti_aliasing(g);
        ps.paint((Graphics2D)g, this, getWidth(), getHeight());
    }

    private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

    static {
        Swing_laf_addon_registry.put_addon(new Swing_text_ui_addon());
    }

    @Override // awt
    public synchronized void setDropTarget(final DropTarget dt) {
        super.setDropTarget(dt);
    }

    @Override
    public void addNotify() {
        DropTarget dropTarget = getDropTarget();
        if(dropTarget != null){
            setDropTarget(null);
        }
        super.addNotify();
        if(dropTarget != null){
            setDropTarget(dropTarget);
        }
        getBindingSupport().bind();
    }

    @Override
    public void remove_all_painters(Function<Paint_delegate_base, Boolean> predicate) {
        ps.remove_all_painters(predicate);
    }

    @Override
    public void removeNotify() {
        getBindingSupport().unbind();
        super.removeNotify();
    }

    @Override
    public void setText(String t) {
        String current_text = getText();
        if(Strings.nullToEmpty(t).equals(current_text)) {
            return;
        }else {
            super.setText(t);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        if(!isMinimumSizeSet()){
            return super.getPreferredSize();
        }
        return super.getMinimumSize();
    }

    @Override
    public void updateUI() {
        setUI((TextUI) Swing_laf_addon_registry.getUI(this));
    }

    @Override
    public TextUI getUI() {
        return (TextUI)ui;
    }
    @Override
    public void setUI(TextUI ui) {
        super.setUI(ui);
    }

    @Override
    public void unbind() {
        getBindingSupport().unbind();
    }

    /**
     * Enables this to receive updates from binding contexts
     */
    public void bind() {
        getBindingSupport().bind();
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

    /**
     * All three callbacks are empty. The weak reference keeps the document's listener list from
     * holding the field reachable.
     */
    private static class Event_handler implements DocumentListener {

        private final WeakReference<Swing_textfield> textfield;

        Event_handler(Swing_textfield swing_textfield) {
            this.textfield = new WeakReference<>(swing_textfield);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }
}
