/*
 * Binds an INSlider to an XML value and writes the value back only when the user finishes a
 * gesture. createHandler supplies an XtHandler, which setComponent registers as key listener,
 * mouse listener and change listener on the slider's model. Model changes only raise a flag. A
 * mouse or key release then calls pushAndSubmit if the flag is set, and release removes the same
 * three registrations.
 */
package fad.swingXt.binding.xml;

import fad.lang.Types;
import fad.swingXt.INSlider;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

/**
 * Diese Bindung funktioniert mit einem Slider
 * 
 * 
 */
public class SliderBinding extends Abstract_binding {
  
  /**
   * Holds the last value given to setComponentValue as an int, with null stored as 0.
   */
  private int modelValue;

  /**
   * Erzeugt eine neues {@link SliderBinding}
   * 
   * @param cmp
   * @param target
   * @param xpath
   */
  public SliderBinding(INSlider cmp, Object target, String xpath) {
    super(cmp, target, xpath);
  }
  
  /**
   * Erzeugt eine neues {@link SliderBinding}
   * 
   * @param cmp
   * @param target
   * @param xpath
   */
  public SliderBinding(JComponent cmp, Object target, String xpath) {
    super(cmp, target, xpath);
  }
  
  @Override
  protected void initialize(){
    super.initialize();
  }
  
  /**
   * Setzt den Wert des Sliders; Strings werden als int decodiert
   */
  @Override
  public void setComponentValue(Object compValue) {
    
    // Strings are decoded with Types.decodeInt; any other non-null value must already be an
    // Integer, or the cast below throws ClassCastException.
    if(compValue != null && compValue instanceof String)
      compValue = Types.decodeInt(compValue);
    
    modelValue = compValue == null
        ? 0
        : ((Integer) compValue).intValue();
    getComponent().setValue(modelValue);
  }
  
  @Override
  protected Handler createHandler() {
    return new XtHandler();
  }

  @Override
  public INSlider getComponent() {
    return (INSlider) super.getComponent();
  }
  
  @Override
  public void setComponent(JComponent component) {
    super.setComponent(component);
    getComponent().addKeyListener(getEventHandler());
    // The listener sits on the model, so setValue calls from setComponentValue also raise the
    // stateChange flag, and the next release pushes that value.
    getComponent().getModel().addChangeListener(getEventHandler());
    getComponent().addMouseListener(getEventHandler());
  }
  
  /**
   * Gibt den {@link XtHandler} zurück
   */
  @Override
  public XtHandler getEventHandler() {
    return (XtHandler) super.getEventHandler();
  }

  /**
   * Ressourcen freigeben
   */
  @Override
  public void release() {
    getComponent().getModel().removeChangeListener(getEventHandler());
    getComponent().removeKeyListener(getEventHandler());
    getComponent().removeMouseListener(getEventHandler());
    super.release();
  }
  
  @Override
  public Object getComponentValue() {
    return getComponent().getValue();
  }

  /**
   * Überträgt den Wert erst beim Loslassen von Maus oder Taste,
   * wenn sich der Slider zuvor geändert hat.
   *
   */
  protected class XtHandler extends Handler implements KeyListener, MouseListener {
    private boolean stateChange = false;

    protected XtHandler() {
      super();
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
      stateChange = true;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      stateChange(e);
    }
    
    /**
     * The flag is cleared after every release. For example, dragging and then releasing pushes
     * once, while a later click without movement pushes nothing.
     */
    private void stateChange(EventObject e) {
      if(stateChange)
        pushAndSubmit(e);
      
      stateChange = false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
      stateChange(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
    
  }
}
