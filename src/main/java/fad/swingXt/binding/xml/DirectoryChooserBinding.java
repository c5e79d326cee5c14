/*
 * Binds an INDirectoryChooserPane to a managed path string. A null or empty value clears the
 * selection and any other text becomes a File; reading returns the selected file's absolute path,
 * or an empty string when nothing is selected. The binding's own handler reacts only to property
 * changes named SelectedFileChangedProperty or SelectedFilesChangedProperty. It flags these as
 * user interaction before pushing and submitting.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.INDirectoryChooserPane;

import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JComponent;

public class DirectoryChooserBinding extends Abstract_binding
{

	public DirectoryChooserBinding(INDirectoryChooserPane component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
		
	}
	
	public DirectoryChooserBinding(JComponent component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}
	
	public void release(){
		super.release();
		getComponent().removeActionListener(getEventHandler());
		getComponent().removePropertyChangeListener(getEventHandler());
	}

	public void setComponentValue(Object managedValue)
	{
		File file = null;
		if(managedValue != null && managedValue.toString().length() > 0)
			file = new File(managedValue.toString());
		getComponent().setSelectedFile(file);
		
	}

	@Override
  public INDirectoryChooserPane getComponent(){
    return (INDirectoryChooserPane)super.getComponent();
  }
	
	public Object getComponentValue()
	{
		File file = getComponent().getSelectedFile();
		if(file != null)
			return file.getAbsolutePath();
		else
			return "";
	}
	
	public void setComponent(JComponent c){
		super.setComponent(c);
		getComponent().addPropertyChangeListener(getEventHandler());
		getComponent().addActionListener(getEventHandler());
	}
	
	/**
	 * Supplies MyEventHandler as this binding's handler, so the property change filter below
	 * applies to the listeners added in setComponent.
	 */
	protected Handler createHandler()
	{
		return new MyEventHandler();
	}

	protected class MyEventHandler extends Abstract_binding.Handler
	{
		protected MyEventHandler(){
			super();
		}
		
		public void propertyChange(PropertyChangeEvent evt)
		{
			if(evt.getPropertyName() == "SelectedFileChangedProperty"||
				 evt.getPropertyName() == "SelectedFilesChangedProperty"){
				userInteraction = true;
				pushAndSubmit(evt);
			}
		}
	};
}
