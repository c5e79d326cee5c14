/*
 * Formatted text field that gets its UI from the addon registry, routes all painting through an
 * ordered painter chain, and binds to data while displayable. Each constructor ends in init, which
 * creates the paint support, installs the UI and registers the field as its own focus listener.
 * Gaining permanent focus selects all text; losing it restores the stored background and fires an
 * action event. The default text rendering joins the painter chain through componentPainter.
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
import fad.swingXt.plaf.Swing_formatted_text_ui_addon;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.util.Assert;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Format;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.TextUI;

import galteza.text.Strings;

public class Swing_formatted_text_field extends JFormattedTextField implements FocusListener, BindingSupport, Painter_support {
    
    /**
     * Background read right after init installs the UI; focusLost restores it.
     */
    protected Color background;

    public static final String UI_CLASS_ID = "FormattedTextFieldUI";


    public Swing_formatted_text_field() {
        init();
    }

    @Override
    public void remove_all_painters(Function<Paint_delegate_base, Boolean> p) {
        ps.remove_all_painters(p);
    }

    public Swing_formatted_text_field(Object value) {
        super(value);
        init();
    }

    public Swing_formatted_text_field(Format format) {
        super(format);
        init();
    }

    public Swing_formatted_text_field(JFormattedTextField.AbstractFormatter formatter) {
        super(formatter);
        init();
    }

    public Swing_formatted_text_field(JFormattedTextField.AbstractFormatterFactory factory) {
        super(factory);
        init();
    }

    public Swing_formatted_text_field(JFormattedTextField.AbstractFormatterFactory factory, Object currentValue) {
        super(factory, currentValue);
        init();
    }

    void init() {
    	// ps is created before updateUI and before any painting, because paintComponent and the
    	// painter methods use it without a null check.
    	ps = new Paint_delegate_support_default(this);
        updateUI();
        background = super.getBackground();
        addFocusListener(this);
        
        setFocusable(true);
        
        Swing_cut_copy_paste_helper.setup(this);
    }

    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    @Override
    public void updateUI() {
        setUI((TextUI) Swing_laf_addon_registry.getUI(this));
    }

    @Override
    public TextUI getUI() {
        return (TextUI) ui;
    }

    @Override
    public void setUI(TextUI newUI) {
        super.setUI(newUI);
    }
    
    @Override
    public void setBorder(Border border) {
        super.setBorder(border);
    }
    
    @Override
	public void setForeground(Color color) {
		super.setForeground(color);
		
		// Only pure red is also used as the disabled text colour; other colours, including null,
		// take the combo box disabled foreground from UIDefaults.
		if (Color.red.equals(color))
			setDisabledTextColor(color);
		else {
			final UIDefaults defaults = UIManager.getDefaults();
			setDisabledTextColor((Color) defaults.get("ComboBox.disabledForeground"));
		}
	}

    /**
     * @return the background
     */
    @Override
    public Color getBackground() {
    	// Disabled or read-only fields report the combo box disabled background instead of their
    	// own colour.
    	if (isEnabled() && isEditable())
    		return super.getBackground();
    	
    	final UIDefaults defaults = UIManager.getDefaults();
    	return (Color) defaults.get("ComboBox.disabledBackground");
    }    

    @Override
    public void focusGained(FocusEvent e) {
        // Temporary focus changes, such as to a popup, leave the selection alone.
        if (! e.isTemporary()) {
            selectAll();
            repaint();
        }
    }

    @Override
    protected void processFocusEvent(FocusEvent event) {
        // Any throwable raised while dispatching focus events goes to Assert.debug instead of
        // escaping the event thread.
        try {
            super.processFocusEvent(event);
        } catch (Throwable thr) {
            Assert.debug(thr);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Temporary focus loss leaves the background alone and fires no action event.
        if (! e.isTemporary()) {
            super.setBackground(background);

            // Action listeners are notified on each permanent focus loss, not only on Enter.
            fireActionPerformed();
            repaint();
        }
    }
    
    
    
    
    /*
	 *    Binding support
	 */
    private final DefaultBindingSupport bs = new DefaultBindingSupport(this);
    private Paint_delegate_support_default<Swing_textfield> ps;
	
	@Override
	public void addNotify() {
		super.addNotify();
		getBindingSupport().bind();
	}
	
	@Override
	public void removeNotify() {
		// Unbinding happens before super.removeNotify, while the component is still displayable.
		getBindingSupport().unbind();		
		super.removeNotify();
	}
	
	@Override
	public void setText(String s) {
		
		final String text = getText();
		
		// Identical text is not set again, which avoids replacing the document contents and firing
		// its remove and insert events; null counts as empty, so setText(null) on an empty field
		// does nothing.
		if(Strings.nullToEmpty(s).equals(text)) {
			return;
		}
		
		super.setText(s);
	}
	
	@Override
	public void unbind() {	
		getBindingSupport().unbind();
	}
	
	private DefaultBindingSupport getBindingSupport() {
		return bs;
	}
	
	@Override
	public void setBindingPath(String name, Object bindingRoot) {	
		getBindingSupport().setBindingPath(name, bindingRoot);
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
	
	private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
        @Override
        public void paint(Graphics2D g, JComponent target, int width, int height) {
        	// Draws the standard formatted-field rendering by calling JFormattedTextField's own
        	// paintComponent, so the chain can place the default rendering among other painters;
        	// doPaint adds nothing.
        	Swing_formatted_text_field.super.paintComponent(g);
        }

		@Override
		public void doPaint(Graphics2D g, JComponent target, int width, int height) {
			
		}
        
    };
	
    static {
        // Registers the UI addon when the class loads, before any constructor calls updateUI.
        Swing_laf_addon_registry.put_addon(new Swing_formatted_text_ui_addon());
    }
	
	
	/*
		Painter support
	 */
	public void setPainters(Map<Integer, List<Paint_delegate_base>> painters) {
		ps.setPainters(painters);
	}

	@Override
    public List<Paint_delegate_base> getPainters() {
        return ps.getPainters();
    }

    @Override
    public void setComponentTransparency(float transparency) {
        ps.setComponentTransparency(transparency);
    }

    @Override
    public void setPainter(Integer orderId, Paint_delegate_base painter) {
        ps.setPainter(orderId, painter);
    }

    @Override
    protected void paintComponent(Graphics g) {            	
    	Swing.setup_text_anti_aliasing(g);
    	
        // Painters get a copy of the graphics context that is disposed afterwards, so their
        // transform or clip changes do not carry over to border or child painting.
        Graphics2D g2d = (Graphics2D) g.create();
        ps.paint(g2d, this, getWidth(), getHeight());
        g2d.dispose();
    }
    
    @Override
    public Paint_delegate_base<JComponent> getComponentPainter() {
    	return componentPainter;
    }
	
}
