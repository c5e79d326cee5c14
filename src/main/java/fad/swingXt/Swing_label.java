/*
 * Provides a JLabel whose text is converted through Swing.scale_px on the way in and, when a
 * renderer controller is set, through its string converter on the way out. All painting is
 * delegated to a painter support; its component painter runs JLabel.paint, so the standard label
 * can take part in that list. A property-change listener registered in init reacts to text,
 * lineWrap, foreground and background changes by switching HTML rendering on or off, on JVMs below
 * 1.9 only. Binding is delegated to DefaultBindingSupport, bound on addNotify and unbound on
 * removeNotify.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.html.Swing_basic_html;
import fad.swingXt.renderer.LabelRendererController;
import fad.util.SystemUtil;
import fad.util.Version;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Swing_label extends JLabel implements BindingSupport, Painter_support {
  // One listener per label; it reads the label back from the event source.
  private final LineWrapSupport lineWrapSupport = new LineWrapSupport();

  // Created in init, which every constructor calls.
  private Paint_delegate_support_default<Swing_label> ps;

  /**
   * Specify how to render text properly.
   */
  private LabelRendererController rendererController;

  /**
   * Control html rendering for multi-line labels.
   */
  private boolean lineWrap; // true if label support multiline text

  private int occupiedWidth;

  private boolean painted;

  private final boolean painting = false;

  private int pWidth;

  private int pHeight;

  private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
    @Override
    public void paint(Graphics2D g, JComponent c, int width, int height) {
      // Calls JLabel.paint directly, since this class's paint would send control back to the
      // painter support.
      Swing_label.super.paint(g);
    }

    @Override
    public void doPaint(Graphics2D g, JComponent c, int width, int height) {
    }
  };

  public Swing_label(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
    init();
  }

  public Swing_label(String text, int horizontalAlignment) {
    super(text, horizontalAlignment);
    init();
  }

  public Swing_label(String text) {
    // init runs before setText here, so the listener is already registered and sees the first text
    // change.
    init();
    setText(text);
  }

  public Swing_label(Icon image, int horizontalAlignment) {
    super(image, horizontalAlignment);
    init();
  }

  public Swing_label(Icon image) {
    super(image);
    init();
  }

  public Swing_label() {
    init();
  }

  @Override
  public void setText(String text) {
    super.setText(Swing.scale_px(text));
  }

  public boolean isLineWrapEnabled() {
    return lineWrap;
  }

  public void setLineWrapEnabled(boolean b) {
    boolean old = isLineWrapEnabled();
    lineWrap = b;
    // The event fires only on an actual change, and the listener uses it to refresh the HTML
    // renderer.
    if (isLineWrapEnabled() != old) {
      firePropertyChange("lineWrap", old, isLineWrapEnabled());
    }
  }

  @Override
  public void remove_all_painters(Function<Paint_delegate_base, Boolean> pred) {
    ps.remove_all_painters(pred);
  }

  @Override
  public String getText() {
    String res = super.getText(); // raw text

    // Take text from custom renderer controller.
    if (getRendererController() != null) {
      // The converter receives the stored text, which already went through scale_px; the
      // listener's HTML update reads this converted value.
      res = getRendererController().getStringConverter().getStringValue(res);
    }
    return res;
  }

  public LabelRendererController getRendererController() {
    return rendererController;
  }

  public void setRendererController(LabelRendererController rendererController) {
    // Fires no event, so the HTML renderer is not refreshed until the next text, lineWrap or
    // colour change.
    this.rendererController = rendererController;
  }

  private void init() {
    Swing.set_anti_aliasing_type(this);
    ps = new Paint_delegate_support_default<Swing_label>(this);

    initLineWrapSupport();
  }

  private final void initLineWrapSupport() {
    this.addPropertyChangeListener(lineWrapSupport);
  }

  private DefaultBindingSupport bs = new DefaultBindingSupport(this);

  @Override
  public void addNotify() {
    super.addNotify();
    // Binding is active only while the label is in a displayable hierarchy.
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
    // Field initializers run after JLabel's constructor returns, so a call reaching here during
    // that constructor would find bs null; lazy creation covers that case.
    if (bs == null) {
      bs = new DefaultBindingSupport(this);
    }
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

  public void bind() {
    getBindingSupport().bind();
  }

  @Override
  public BindingContext getBindingContext() {
    return getBindingSupport().getBindingContext();
  }

  @Override
  public Binding getBinding() {
    return getBindingSupport().getBinding();
  }

  public void setPainters(Map<Integer, List<Paint_delegate_base>> old_painters) {
    ps.setPainters(old_painters);
  }

  @Override
  public List<Paint_delegate_base> getPainters() {
    return ps.getPainters();
  }

  @Override
  public void setPainter(Integer order, Paint_delegate_base painter) {
    ps.setPainter(order, painter);
  }

  @Override
  public void paint(Graphics g) {
    // The whole paint, not just paintComponent, goes through the painter support at the label's
    // full size.
    ps.paint((Graphics2D) g, this, getWidth(), getHeight());
  }

  @Override
  public Paint_delegate_base<JComponent> getComponentPainter() {
    return componentPainter;
  }

  @Override
  public void setComponentTransparency(float v) {
    ps.setComponentTransparency(v);
  }

  /**
   * Support for change html content available only for java version < 1.9.
   */
  private static class LineWrapSupport implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      String name = evt.getPropertyName();
      Swing_label source = (Swing_label) evt.getSource();
      switch (name) {
        case "text":
        case "lineWrap":
        case "foreground":
        case "background":
          updateHtmlRenderer(source);
          break;
        default:
          break;
      }
    }

    private void updateHtmlRenderer(Swing_label label) {
      // On 1.9 and later the listener changes nothing.
      if (SystemUtil.getRunningJvmVersion().compareTo(new Version("1.9")) < 0) {
        // && binds tighter than ||, so the renderer is refreshed when wrapping is on and no html
        // property is set yet, or whenever the text is HTML. Example: with wrapping on, the
        // property already set and plain text, neither branch runs and the property stays.
        if (
            label.getClientProperty("html") == null &&
                label.isLineWrapEnabled()
                ||
                Swing_basic_html.isHTMLString(label.getText())) {
          Swing_basic_html.updateRenderer(label, label.getText());
        }
        else if (!label.isLineWrapEnabled()) {
          // disable html rendering
          label.putClientProperty("html", null);
        }
      }
    }
  }
}
