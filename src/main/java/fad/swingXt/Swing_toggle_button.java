/*
 * A toggle button whose painting goes through a layered painter support object, and whose data
 * binding follows its place in the component hierarchy. Each constructor lets JToggleButton set up
 * its state first. init then creates the painter support and puts the default component painter on
 * the component layer. paintComponent hands a copied Graphics2D with text anti-aliasing to that
 * support, and the default painter draws the stock toggle-button look through the JToggleButton
 * code. Binding starts in addNotify and stops in removeNotify or an explicit unbind.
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
import fad.swingXt.plaf.Swing_toggle_button_laf_addon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;

public class Swing_toggle_button extends JToggleButton implements BindingSupport, Painter_support {
  
  public static final String UI_CLASS_ID = "ToggleButtonUI";
  
  static {
    // Runs once when the class loads, so the addon is registered before any instance asks the
    // registry for its UI.
    Swing_laf_addon_registry.put_addon(new Swing_toggle_button_laf_addon());
  }
  
  public Swing_toggle_button() {
    init();
  }

  public Swing_toggle_button(Icon icon) {
    super(icon);
    init();
  }

  public Swing_toggle_button(Icon icon, boolean selected) {
    super(icon, selected);
    init();
  }

  public Swing_toggle_button(String text) {
    super(text);
    init();
  }

  public Swing_toggle_button(String text, boolean selected) {
    super(text, selected);
    init();
  }

  public Swing_toggle_button(Action a) {
    super(a);
    init();
  }

  public Swing_toggle_button(String text, Icon icon) {
    super(text, icon);
    init();
  }

  public Swing_toggle_button(String text, Icon icon, boolean selected) {
    super(text, icon, selected);
    init();
  }
  
   /**
    * Field initializers have already run here, so componentPainter exists when it is installed; ps
    * stays null until this point, including while the superclass constructor runs.
    */
   private void init() {
    ps = new Paint_delegate_support_default<Swing_toggle_button>(this);
    ps.setPainter(Paint_delegate_support_default.COMPONENT_LAYER, componentPainter);
  }

  @Override
  protected void setUI(ComponentUI newUI) {
    super.setUI(newUI);
  }
  @Override
  public void updateUI() {
    // The UI is looked up through the addon registry for this component rather than through the
    // plain UIManager lookup JToggleButton uses.
    setUI((ButtonUI)Swing_laf_addon_registry.getUI(this));
  }

  public ButtonUI getUI() {
    return (ButtonUI)ui;
  }
  public void setUI(ButtonUI ui) {
    super.setUI(ui);
  }
  public String getUIClassID() {
    return UI_CLASS_ID;
  }

  //binding support
  private final DefaultBindingSupport bs  = new DefaultBindingSupport( this );
  @Override
  public void addNotify() {
    super.addNotify();
    // Binding starts only once the button joins a displayable hierarchy and is undone in
    // removeNotify, so a button removed and added again binds anew.
    getBindingSupport().bind();
  }

   @Override
  public void removeNotify() {
    super.removeNotify();
    getBindingSupport().unbind();
   }

  public void unbind() {
    getBindingSupport().unbind();
  }

  private DefaultBindingSupport getBindingSupport() {
    return bs;
  }

  public void setBindingPath( String path, Object source ) {
    getBindingSupport().setBindingPath( path, source );
  }

  public String getBindingPath(  ) {
    return getBindingSupport().getBindingPath( );
  }

  public BindingContext getBindingContext() {
    return getBindingSupport().getBindingContext( );
  }

  public Binding getBinding() {
    return getBindingSupport().getBinding( );
  }

  private Paint_delegate_support_default<Swing_toggle_button> ps;

  public void setPainter(Integer layer, Paint_delegate_base painter) {
    ps.setPainter(layer, painter);
  }

  public List<Paint_delegate_base> getPainters() {
    return ps.getPainters();
  }

  protected Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {

    public void doPaint(Graphics2D g2d, JComponent c, int w, int h) {

    }

    public void paint(Graphics2D g2d, JComponent c, int w, int h) {
      // Calls JToggleButton's paintComponent, not this class's override, which would hand painting
      // back to ps and recurse.
      Swing_toggle_button.super.paintComponent(g2d);
    }

  };

  public Paint_delegate_base<JComponent> getComponentPainter() {
    return componentPainter;
  }

  @Override
  protected void paintComponent(Graphics g) {
    // Painting goes to a copy so the anti-aliasing hint and painter changes stay out of the
    // caller's Graphics; the copy is disposed afterwards.
    Graphics2D g2d = (Graphics2D) g.create();
    Swing.setup_text_anti_aliasing(g2d);
    ps.paint(g2d, this, getWidth(), getHeight());
    g2d.dispose();
  }

  public void setComponentTransparency(float f) {
    ps.setComponentTransparency(f);
  }

}
