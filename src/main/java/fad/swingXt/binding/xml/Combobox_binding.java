/*
 * Binds a Swing_combobox to a managed value, and treats the binding as textual only while the
 * combo box is editable. Writing selects the matching item and, for an editable box, also puts the
 * value into the editor; reading takes the editor content when an editor exists and the selected
 * item otherwise. setComponent caches the combo box in a field that getComponentValue reads. It
 * also wires action, popup and focus listeners, plus document, mouse, focus and key listeners on
 * an editable box's text editor, and release removes the same set. getXmlNode resolves the binding
 * path against the parent of the node the base class returns.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.Swing_combobox;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Rectangle_painter;
import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import ixrerix.XML_element;

public class Combobox_binding extends Abstract_binding
{
	private Swing_combobox comboBox;

	public Combobox_binding(JComboBox component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	public Combobox_binding(JComponent component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	@Override
	protected Rectangle_painter<JComponent> configure_outline_layer(Rectangle_painter<JComponent> layer){
	  // When SystemUtil reports a Mac, the outline from the base class gets rounded corners with
	  // an 8 by 8 arc and anti-aliasing; on other systems it is returned unchanged.
	  layer = super.configure_outline_layer(layer);
	  
		if(SystemUtil.is_mac()){
			layer.setRoundWidth(8);
			layer.setRoundHeight(8);
			layer.setRounded(true);
			layer.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
		}
		
		return layer;
	}

	@Override
	public void setComponentValue(Object value)
	{
		 Swing_combobox combobox = (Swing_combobox)getComponent();
    // An empty string selects a blank first item when the model starts with one; otherwise an
    // empty string clears the selection with index -1, and any other value goes to
    // setSelectedItem.
    if(value instanceof String && Strings.isEmpty(value) && (getComponent().getItemCount() > 0 && getComponent().getItemAt(0) == "")){
       ((Swing_combobox)getComponent()).setSelectedItem(value);
    }else if(value instanceof String && Strings.isEmpty(value)){
      getComponent().setSelectedIndex(-1);
    }
    else{
      ((Swing_combobox)getComponent()).setSelectedItem(value);
    }
    // If the selection ended up null, as after index -1, the editor is cleared instead of showing
    // the written value.
    if(getComponent().isEditable()){
      if(getComponent().getSelectedItem() != null){
        getComponent().getEditor().setItem(value);
        getComponent().getModel().setSelectedItem(value);
      }
      else{
        getComponent().getEditor().setItem(null);
      }
    } 
	}
	
	protected boolean isTextualBinding(){
		return getComponent().isEditable();
	}
	
	public Object getComponentValue()
	{
		Object componentValue = comboBox.getSelectedItem();
		// A selected Action reads as null and so as an empty string; otherwise an editable box
		// reports its editor content, so typed text that matches no item is still returned.
		if(componentValue instanceof Action)
			componentValue = null;
		else if(hasEditorComponent()){
			componentValue = comboBox.getEditor().getItem();
		}	
		
		return componentValue == null ? "" : componentValue;
	}

	@Override
	public XML_element getXmlNode(){
		XML_element n = super.getXmlNode();
		if(n != null){
		  try{
		    // Any failure while evaluating the path is logged through Assert.debug and yields
		    // null.
		    return n.parent().xpath_elem(getPath());
		  }catch(Exception x){
		    Assert.debug(x);
		    return null;
		  }
		}
		return null;
	}
	
	public JComboBox getComponent(){
		return (JComboBox)super.getComponent();
	}
	
	public void release(){
		super.release();
		getComponent().removePopupMenuListener(getEventHandler());
		getComponent().removeActionListener(getEventHandler());
		getComponent().removeFocusListener(getEventHandler());
		if(hasEditorComponent()){
			getEditor().removeMouseListener(getEventHandler());
			getEditor().removeFocusListener(getEventHandler());
			getEditor().removeKeyListener(getEventHandler());
			getEditor().getDocument().removeDocumentListener(getEventHandler());
		}
	}
	
	/**
	 * Assumes the editor component is a JTextComponent; returns null only when the combo box has
	 * no editor.
	 */
	private JTextComponent getEditor(){
		if(getComponent().getEditor() != null)
			return (JTextComponent)getComponent().getEditor().getEditorComponent();
		else 
			return null;
	}
	
	private boolean hasEditorComponent(){
		return getComponent().isEditable() && getEditor() != null;
	}
	
	@Override
	public void setComponent(JComponent c){
		super.setComponent(c);
		
		// The field must be set here before getComponentValue runs, because that method reads
		// comboBox rather than getComponent().
		comboBox = (Swing_combobox)c;
		getComponent().addActionListener(getEventHandler());		
		getComponent().addPopupMenuListener(getEventHandler());
		getComponent().addFocusListener(getEventHandler());
    if(hasEditorComponent()){
      getEditor().getDocument().addDocumentListener(getEventHandler());
      getEditor().addMouseListener(getEventHandler());
      getEditor().addFocusListener(getEventHandler());
      getEditor().addKeyListener(getEventHandler());
    }
	}
	
}
