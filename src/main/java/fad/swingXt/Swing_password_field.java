/*
 * A password field that paints through a painter support, selects all text when it gains focus
 * permanently, and fires its action event when it loses focus permanently. Binding follows the
 * component lifecycle through a DefaultBindingSupport: addNotify binds and removeNotify unbinds.
 * An optional placeholder object listens to both the document and focus. The static block
 * registers the password UI addon that updateUI resolves through the registry.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.Swing_password_ui_addon;

import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

public class Swing_password_field extends JPasswordField
		implements FocusListener, Painter_support, BindingSupport {
	public static final String UI_CLASS_ID = "PasswordFieldUI";
	/**
	 * paint always routes through this support; the painter methods below forward to it.
	 */
	private final Paint_delegate_support_default<Swing_textfield> ps = new Paint_delegate_support_default<Swing_textfield>(
			this);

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

	/**
	 * Sets the <code>TextUI</code> delegate that paints this
	 * component.
	 *
	 * @param ui the <code>TextUI</code> delegate
	 * @see JComponent#setUI
	 * @beaninfo bound: true hidden: true description: The UI delegate to use for
	 *           this component.
	 */
	@Override
	public void setUI(TextUI ui) {
		super.setUI(ui);
	}

	public Swing_password_field() {
		init();
	}

	public Swing_password_field(Document doc, String txt, int columns) {
		super(doc, txt, columns);
		init();
	}

	public Swing_password_field(int columns) {
		super(columns);
		init();
	}

	public Swing_password_field(String text, int columns) {
		super(text, columns);
		init();
	}

	public Swing_password_field(String text) {
		super(text);
		init();
	}

	protected void init() {
		// The field listens to its own focus events; see focusGained and focusLost.
		this.addFocusListener(this);
	}

	@Override
	public void remove_all_painters(
			Function<Paint_delegate_base, Boolean> predicate) {
		this.ps.remove_all_painters(predicate);
	}

	private Swing_textfield.Placeholder_text placeholderText;

	public void setPlaceholderText(final String text) {
		// The previous placeholder's document and focus listeners are removed first, so only one
		// placeholder is ever attached.
		if (placeholderText != null) {
			this.getDocument().removeDocumentListener(placeholderText);
			this.removeFocusListener(placeholderText);
		}
		placeholderText = new Swing_textfield.Placeholder_text(text, this);
		this.getDocument().addDocumentListener(placeholderText);
		this.addFocusListener(placeholderText);

	}

	/**
	 * Null until setPlaceholderText has been called.
	 */
	public String getPlaceholderText() {
		if (placeholderText != null)
			return placeholderText.getText();
		return null;
	}

	private final DefaultBindingSupport bs = new DefaultBindingSupport(this);
	static {
		Swing_laf_addon_registry
				.put_addon(new Swing_password_ui_addon());
	}

	@Override
	public void addNotify() {
		// Binding happens after super.addNotify, once the field is in a displayable hierarchy.
		super.addNotify();
		this.getBindingSupport().bind();
	}

	@Override
	public void removeNotify() {
		// Unbinding happens before super.removeNotify, while the field is still attached to its
		// parent.
		this.getBindingSupport().unbind();
		super.removeNotify();
	}

	@Override
	public void unbind() {
		this.getBindingSupport().unbind();
	}

	public void bind() {
		this.getBindingSupport().bind();
	}

	private DefaultBindingSupport getBindingSupport() {
		return this.bs;
	}

	@Override
	public void setBindingPath(String path, Object loaderKey) {
		this.getBindingSupport().setBindingPath(path, loaderKey);
	}

	@Override
	public String getBindingPath() {
		return this.getBindingSupport().getBindingPath();
	}

	@Override
	public BindingContext getBindingContext() {
		return this.getBindingSupport().getBindingContext();
	}

	@Override
	public Binding getBinding() {
		return this.getBindingSupport().getBinding();
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Temporary focus changes, such as opening a popup or switching windows, leave the
		// selection unchanged.
		if (!e.isTemporary()) {
			this.selectAll();
		}

	}

	@Override
	public void focusLost(FocusEvent e) {
		if (!e.isTemporary()) {
			// A permanent focus loss fires the action event as if Enter had been pressed, so
			// action listeners also run when the user tabs away.
			this.fireActionPerformed();
		}

	}

	public void setPainters(Map<Integer, List<Paint_delegate_base>> painters) {
		this.ps.setPainters(painters);
	}

	@Override
	public List<Paint_delegate_base> getPainters() {
		return this.ps.getPainters();
	}

	private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<javax.swing.JComponent>() {
		@Override
		public void paint(Graphics2D g, JComponent component, int width,
				int height) {
			// Calls JPasswordField's own paint directly, skipping this class's paint override,
			// which would send control back into the painter support.
			Swing_password_field.super.paint(g);
		}

		@Override
		public void doPaint(Graphics2D g, JComponent component, int width,
				int height) {
		}
	};

	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		return this.componentPainter;
	}

	@Override
	public void setComponentTransparency(float alpha) {
		this.ps.setComponentTransparency(alpha);
	}

	@Override
	public void setPainter(Integer pos,
			Paint_delegate_base painter) {
		this.ps.setPainter(pos, painter);
	}

	@Override
	public void paint(java.awt.Graphics g) {
		// Anti-aliasing is set on the incoming Graphics before copying, so the copy passed to the
		// painters inherits those hints.
		Swing.setup_text_anti_aliasing(g);
		Graphics2D g2d = (Graphics2D) g.create();

		this.ps.paint(g2d, this, this.getWidth(), this.getHeight());

		g2d.dispose();

	}

}
