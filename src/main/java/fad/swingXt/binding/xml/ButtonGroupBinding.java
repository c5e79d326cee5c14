/*
 * Binds an INButtonGroup to a managed value through the group's selected value, so reads and
 * writes go straight to getSelectedValue and setSelectedValue. setComponent registers the event
 * handler as an action listener after the base class stores the component, and release removes it
 * before the base release runs.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.INButtonGroup;

import javax.swing.JComponent;

public class ButtonGroupBinding extends Abstract_binding
{
	public ButtonGroupBinding(INButtonGroup component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	public ButtonGroupBinding(JComponent component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	@Override
  protected void initialize(){
    super.initialize();
  }
	
	@Override
  public INButtonGroup getComponent(){
    return (INButtonGroup)super.getComponent();
  }
  
  public Object getComponentValue(){
    return getComponent().getSelectedValue();
  }
	
	public void setComponentValue(Object v){
    getComponent().setSelectedValue(v);
  }
	
	public void setComponent(JComponent c){
    super.setComponent(c);
    getComponent().addActionListener(getEventHandler());
  }
	
	public void release(){
    getComponent().removeActionListener(getEventHandler());
    super.release();
  }
}
