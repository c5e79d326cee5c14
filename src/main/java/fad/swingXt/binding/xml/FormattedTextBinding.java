/*
 * Binds a JFormattedTextField to a managed string. The managed value is written as the field's
 * text, while reading returns the field's committed value as text, or an empty string when there
 * is none. setComponent also registers the event handler as a focus listener.
 */
package fad.swingXt.binding.xml;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.text.JTextComponent;

public class FormattedTextBinding extends Abstract_binding
{

  public FormattedTextBinding(JTextComponent component, Object managedObj, String bindingPath)
  {
    super(component, managedObj, bindingPath);
  }

  public FormattedTextBinding(JComponent component, Object managedObj, String bindingPath)
  {
    super(component, managedObj, bindingPath);
  }

  public void setComponent(JComponent c)
  {
    super.setComponent(c);
    c.addFocusListener(getEventHandler());
  }

  private String modelValue;
  
  public void setComponentValue(Object managedValue)
  {
    modelValue = (String)managedValue;
    getComponent().setText(modelValue);
  }

  public JFormattedTextField getComponent(){
    return (JFormattedTextField)super.getComponent();
  }
  
  public Object getComponentValue()
  {
    Object obj = getComponent().getValue();
    if(obj != null)
      return obj.toString();
    else
      return "";
  }

}
