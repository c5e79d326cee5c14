/*
 * Binds a Swing_filter_field to a managed string, reading the field's text directly from its
 * editor document, which both constructors capture. Writing a value that differs from the current
 * text sets the text and reruns the filter, while a null value leaves the field as it is.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.Swing_filter_field;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class FilterFieldBinding extends Abstract_binding
{
  protected Document document;

  public FilterFieldBinding(Swing_filter_field component, Object managedObj, String bindingPath)
  {
    super(component, managedObj, bindingPath);
    initDocument(component.getEditor().getDocument());
  }

  public FilterFieldBinding(JComponent component, Object managedObj, String bindingPath)
  {
    super(component, managedObj, bindingPath);
    initDocument(((Swing_filter_field)component).getEditor().getDocument());
  }
  
  @Override
  public void setComponent(JComponent c)
  {
    super.setComponent(c);
    c.addFocusListener(getEventHandler());
    getComponent().addKeyListener(getEventHandler());    
  }

  private String modelValue;
  
  public void setComponentValue(Object managedValue)
  {
    modelValue = (String)managedValue;
    // Comparing with the current text first skips setText and doFilter when nothing changed, so
    // writing the same value back does not refilter.
    if((managedValue != null) && !managedValue.equals(getComponentValue()))
    {
      getComponent().setText(managedValue==null?"":modelValue);
      getComponent().doFilter();
    }
  }

  public Swing_filter_field getComponent(){
    return (Swing_filter_field)super.getComponent();
  }
  
  public Object getComponentValue()
  {
    try{
      // Reads the whole document, from offset 0 to its length; a BadLocationException makes the
      // method return null.
      return document.getText(0,document.getLength());
    }catch(BadLocationException x){
    }
    return null;
  }

  protected void initDocument(Document comboDocument){
    document = comboDocument;
  }
  
  public void release(){
    getComponent().removeKeyListener(getEventHandler());
    super.release();
  }
}
