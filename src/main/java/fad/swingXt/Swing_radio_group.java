/*
 * Shows a set of mutually exclusive options as radio buttons in a transparent panel. Each option
 * is identified by the string form of its value, which is stored as the button's action command
 * and used by setSelection, getSelection and removeOption to find buttons. Listener, enabled-state
 * and font calls are forwarded from the panel to every button in the group at the time of the
 * call. Binding is attached when the panel joins a displayable hierarchy and detached when it
 * leaves. Painting goes through a layered painter delegate, one of whose layers can be the panel's
 * normal Swing painting.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel holding a group of radio buttons, one per option, laid out
 * vertically or horizontally with small struts between them.
 */
public class Swing_radio_group extends JPanel implements BindingSupport, Painter_support {
    /**
     * Holds the buttons in insertion order and keeps at most one selected; removeAll replaces it
     * rather than clearing it.
     */
    ButtonGroup options = new ButtonGroup();
    /**
     * Chooses both the BoxLayout axis and the kind of strut inserted between options.
     */
    boolean vertical = true;
    
    public Swing_radio_group() {
        this(true);
    }
    
    public Swing_radio_group(boolean vertical) {
        this.vertical = vertical;
        // Y_AXIS stacks options top to bottom, X_AXIS left to right.
        setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        // Transparent so the parent's background or the installed painters show through.
        setOpaque(false);
    }
    
    public void addActionListener(ActionListener listener) {
        // Only buttons already in the group get the listener, so call addOption for every option
        // before registering listeners; later options are not wired up.
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.addActionListener(listener);
        }
        
    }
    
    public void removeActionListener(ActionListener listener) {
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.removeActionListener(listener);
        }
    }
    
    public void addMouseListener(MouseListener listener) {
        // The panel itself also gets the listener, so events in the gaps between buttons reach it
        // too.
        super.addMouseListener(listener);
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.addMouseListener(listener);
        }
        
    }
    
    public void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.removeMouseListener(listener);
        }
    }
    
    public void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.addKeyListener(listener);
        }
    }
    
    public void removeKeyListener(KeyListener listener) {
        super.removeKeyListener(listener);
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.removeKeyListener(listener);
        }
    }
    
    public void setEnabled(boolean enabled) {
        // The panel's own enabled flag changes as well as each button's, so isEnabled on the panel
        // reflects the whole group.
        super.setEnabled(enabled);
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            AbstractButton b = elements.nextElement();
            b.setEnabled(enabled);
        }
    }
    
    public void addOption(Object value,String text) {
        // text must be non-null. "Red" becomes "<html>Red</html>", while text that already starts
        // with "<html>" is kept as is.
        if(!text.startsWith("<html>"))
            text = "<html>" + text + "</html>";
        
        final JRadioButton option = new JRadioButton(text);
        option.setOpaque(false);
        // value must be non-null. Its toString is the key later matched by setSelection and
        // removeOption, so the values 5 and "5" refer to the same option.
        option.setActionCommand(value.toString());
        options.add(option);
        // The count already includes the new button, so a 3-pixel strut goes before every option
        // but the first. Three options give option, strut, option, strut, option.
        if (options.getButtonCount() > 1) {
            if (vertical) {
                this.add(Box.createVerticalStrut(3));
            } else {
                this.add(Box.createHorizontalStrut(3));
            }
        }
        add(option);
    }
    
    public void setSelection(Object value) {
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            JRadioButton b = (JRadioButton)elements.nextElement();
            // Every button whose command matches is selected, and the ButtonGroup deselects the
            // previous one, so with duplicate commands the last match stays selected. With no
            // match the current selection is unchanged; value must be non-null.
            if(b.getActionCommand().equals(value.toString()))
                b.setSelected(true);
        }
    }
    
    public String getSelection() {
        // Null when no option is selected, for example right after options are added, since
        // addOption selects nothing.
        ButtonModel m = options.getSelection();
        if(m != null)
            return m.getActionCommand();
        return null;
    }
    
    /**
     * Removes all options from the radio button group.
     */
    public void removeAll() {
        // A fresh group drops every button at once; super.removeAll then takes the buttons and
        // struts out of the panel.
        options = new ButtonGroup();
        super.removeAll();
    }
    
    /**
     * Only the first option whose command matches is dropped from the group and the panel.
     * Returns false when none matches.
     */
    public boolean removeOption(Object value) {
        Enumeration<AbstractButton> elements = options.getElements();
        while(elements.hasMoreElements()) {
            JRadioButton b = (JRadioButton)elements.nextElement();
            if(b.getActionCommand().equals(value.toString())) {
                options.remove(b);
                remove(b);
                return true;
            }
        }
        return false;
    }
    
    public void setFont(Font font) {
        super.setFont(font);
        // setFont is reached from the JPanel constructor while the look and feel installs its
        // defaults, before the field initializer has created options, so options can be null here.
        if (options != null) {
            Enumeration<AbstractButton> elements = options.getElements();
            while(elements.hasMoreElements()) {
                JRadioButton b = (JRadioButton)elements.nextElement();
                b.setFont(font);
            }
        }
    }
    
    // <BindingSupport>
    
    // Instantiates a binding for this component.
    private final DefaultBindingSupport bs = new DefaultBindingSupport(this);
    
    /**
     * Binding starts only once the panel is in a displayable hierarchy and is released in
     * removeNotify, so a panel added and removed repeatedly binds and unbinds each time.
     */
    public void addNotify() {
        super.addNotify();
        getBindingSupport().bind();
    }
    
    public void removeNotify() {
        super.removeNotify();
        getBindingSupport().unbind();
    }
    
    private DefaultBindingSupport getBindingSupport() {
        return bs;
    }
    
    public void setBindingPath(String path, Object root) {
        getBindingSupport().setBindingPath(path, root);
    }
    
    public String getBindingPath() {
        return getBindingSupport().getBindingPath();
    }
    
    public BindingContext getBindingContext() {
        return getBindingSupport().getBindingContext();
    }
    
    public Binding getBinding() {
        return getBindingSupport().getBinding();
    }
    
    public void unbind() {
        getBindingSupport().unbind();
    }
    
    // </BindingSupport>
    
    
    // <Painter_support>
    
    // Instantiates a painter support delegate for this component.
    private final Paint_delegate_support_default<Swing_check_box> ps = 
        new Paint_delegate_support_default(this);
    
    public void paint(final Graphics g) {
        // Anti-aliasing is set on the caller's Graphics before the copy, so the copy inherits it.
        // The copy is disposed afterwards so that whatever the painters change in it does not
        // carry over to the caller's Graphics.
        Swing.setup_text_anti_aliasing(g);
        Graphics2D g2d = (Graphics2D)g.create();
        ps.paint(g2d, this, getWidth(), getHeight());
        g2d.dispose();
    }
    
    
    // Delegates component-specific painting to its original implementation.
    private final Paint_delegate_base<JComponent> componentPainter =
        new Paint_delegate_base<JComponent>() {
        public void paint(final Graphics2D g, final JComponent c, 
            final int width, final int height) {
            
            // Runs JPanel's normal painting, including the child radio buttons, so this delegate
            // can serve as one layer among the installed painters.
            Swing_radio_group.super.paint(g);
        }
        
        // Left empty; this delegate does its work in paint.
        public void doPaint(final Graphics2D g, final JComponent radioGroup, 
            final int width, final int height) {
        }
    };
    
    public Paint_delegate_base<JComponent> getComponentPainter() {
        return componentPainter;
    }
    
    
    /**
     * @see Painter_support.setPainters
     */
    public void setPainters(Map<Integer, List<Paint_delegate_base>> painters) {
        ps.setPainters(painters);
    }
    
    /**
     * @see Painter_support.getPainters
     */
    public List<Paint_delegate_base> getPainters() {
        return ps.getPainters();
    }
    
    /**
     * @see Painter_support#setComponentTransparency
     */
    public void setComponentTransparency(final float alpha) {
        ps.setComponentTransparency(alpha);
    }
    
    public void setPainter(final Integer layer, final Paint_delegate_base painter) {
        ps.setPainter(layer, painter);
    }
    
    public void remove_all_painters(final Function<Paint_delegate_base,Boolean> selector) {
        ps.remove_all_painters(selector);
    }
    
    
    // </Painter_support>
}
