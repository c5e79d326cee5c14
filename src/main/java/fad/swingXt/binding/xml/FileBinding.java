/*
 * Binds a JFileChooser to a managed path string. setComponentValue turns non-empty text into a
 * File, or clears the selection with null, and getComponentValue returns the selected file's
 * absolute path, or null when nothing is selected. setComponent adds the event handler as an
 * action listener after the base class stores the component.
 */
package fad.swingXt.binding.xml;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class FileBinding extends Abstract_binding
{

	
	public FileBinding(JComponent component, Object managedObj, String bindingPath){
		super(component, managedObj, bindingPath);
	}
	
	public FileBinding(JFileChooser component, Object managedObj, String bindingPath){
		super(component, managedObj, bindingPath);
	}
	
	public Object getComponentValue()
	{
		File file = getComponent().getSelectedFile();
		if(file != null)
			return file.getAbsolutePath();
		else
			return null;
	}

	public void setComponentValue(Object managedValue)
	{
		File file = null;
		if(managedValue != null && managedValue.toString().length() > 0)
			file = new File(managedValue.toString());
		getComponent().setSelectedFile(file);
	}
	  
  public void setComponent(JComponent c){
    super.setComponent(c);
    getComponent().addActionListener(getEventHandler());
  }
	  
	public JFileChooser getComponent(){
	  return (JFileChooser)super.getComponent();
	}

}
