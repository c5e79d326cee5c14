/*
 * Provides a link-styled button whose UI delegate comes from an add-on registry and whose painting
 * runs through a painter list. The static initializer registers the hyperlink add-on before any
 * instance asks the registry for its UI in updateUI. paint sets text anti-aliasing. paintComponent
 * then hands a copied Graphics to the painter support, whose component painter draws the standard
 * button body. Binding is delegated to a DefaultBindingSupport, set up in addNotify and torn down
 * in removeNotify.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.plaf.INHyperlinkAddon;
import fad.swingXt.plaf.Swing_laf_addon_registry;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;

/**
 * Link button.
 */
public class Swing_hyperlink extends JButton implements BindingSupport, Painter_support {
  public static final String UI_CLASS_ID = "INHyperlinkUI";

  static {
    // Runs once when the class loads, so the registry already holds the add-on before any instance
    // calls updateUI.
    Swing_laf_addon_registry.put_addon(new INHyperlinkAddon());
  }

  public Swing_hyperlink() {
    super();
    // Colour comes from the look-and-feel defaults; UIManager returns null when the key is absent.
    setForeground(UIManager.getColor("Hyperlink.foreground"));
  }

  public Swing_hyperlink(String text) {
    super(text);
    setForeground(UIManager.getColor("Hyperlink.foreground"));
  }

  public Swing_hyperlink(Action action) {
    super(action);
    setForeground(UIManager.getColor("Hyperlink.foreground"));
  }

  @Override
  public void setText(String text) {
    // Text goes through Swing.scale_px before it is stored, so getText returns the converted
    // string rather than the argument.
    super.setText(Swing.scale_px(text));
  }

  @Override
  public ButtonUI getUI() {
    return (ButtonUI) ui;
  }

  @Override
  public void updateUI() {
    // The registry resolves the delegate for this component, which reports UI_CLASS_ID as its UI
    // class.
    setUI((ButtonUI) Swing_laf_addon_registry.getUI(this));
  }

  @Override
  public void setUI(ButtonUI ui) {
    super.setUI(ui);
  }

  @Override
  public String getUIClassID() {
    return UI_CLASS_ID;
  }

  @Override
  public void setAction(Action action) {
    super.setAction(action);
  }

  private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

  @Override
  public void addNotify() {
    super.addNotify();
    // Binding is active only while the button is attached to a displayable hierarchy, so a link
    // moved between parents rebinds each time.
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
  public void setBindingPath(String path, Object owner) {
    getBindingSupport().setBindingPath(path, owner);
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

  private final Paint_delegate_support_default<Swing_textfield> ps = new Paint_delegate_support_default<>(this);

  private final Paint_delegate_base<JComponent> component_painter = new Paint_delegate_base<JComponent>() {
    @Override
    public void paint(Graphics2D g, JComponent c, int width, int height) {
      // Calls JButton's paintComponent directly rather than this class's override, which would
      // hand painting back to the painter support.
      Swing_hyperlink.super.paintComponent(g);
    }

    @Override
    public void doPaint(Graphics2D g, JComponent c, int width, int height) {
    }
  };


  @Override
  public Dimension getPreferredSize() {
    // Order of preference: an explicitly set size, then the UI's preferred size, then the UI's
    // minimum size when the preferred one is null, then JComponent's default.
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Dimension res = null;
    if (ui != null) {
      res = ui.getPreferredSize(this);
    }
    if (res == null && ui != null){
      res = ui.getMinimumSize(this);
    }
    return res != null ? res : super.getPreferredSize();
  }

  @Override
  public void setPainter(Integer order, Paint_delegate_base painter) {
    ps.setPainter(order, painter);
  }

  @Override
  public List<Paint_delegate_base> getPainters() {
    return ps.getPainters();
  }

  @Override
  public Paint_delegate_base<JComponent> getComponentPainter() {
    return component_painter;
  }

  @Override
  public void setComponentTransparency(float v) {
    ps.setComponentTransparency(v);
  }

  @Override
  public void paint(Graphics graphics) {
    // Anti-aliasing is set on the incoming Graphics before JButton.paint, so everything painted
    // from it shares the setting.
    Swing.setup_text_anti_aliasing(graphics);
    super.paint(graphics);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    // The copy keeps painter changes to clip, transform or hints away from the caller's Graphics,
    // and it is disposed once the painters finish.
    Graphics2D g2d = (Graphics2D) graphics.create();
    ps.paint(g2d, this, getWidth(), getHeight());
    g2d.dispose();
  }

  /**
   * Defaults to true; the setter returns this so calls can be chained.
   */
  private boolean underline_enabled = true;

  public boolean underline_enabled() {
    return underline_enabled;
  }

  public Swing_hyperlink underline_enabled(boolean enable) {
    this.underline_enabled = enable;
    return this;
  }
}
