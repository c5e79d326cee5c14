/*
 * Moves keyboard focus after a binding event. The constructor works out which component started
 * the event and which one is opposite it. For a focus event that is the source and the other
 * component in the focus change; for list selection, popup menu and component-sourced action
 * events both are the bound component or the source. handle queues doHandle on the event dispatch
 * thread. There, the opposite component's unique xpath, taken from it or its nearest ancestor that
 * has one, is looked up in the UI document, and the component mapped to that node gets focus, or
 * the opposite component itself when the target cannot take focus.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.Swing;

import fusion.lang.Objects;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.EventObject;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;

import managed_data.Managed_ui_document;

import ixrerix.XML_element;

class FocusHandler
{
	private final Component opposite;
	private final Component originator;
	private final Managed_ui_document markup;

  public FocusHandler(final EventObject evt, final JComponent c,final Managed_ui_document uiDoc)
	{
  	markup = uiDoc;
    if(evt instanceof ListSelectionEvent)
    {
      originator = c;
      opposite = originator;
    }
    else if(evt instanceof PopupMenuEvent)
    {
      originator = c;
      opposite = originator;
    }
    else if(evt instanceof FocusEvent)
    {
      originator = ((FocusEvent)evt).getComponent();
      opposite = ((FocusEvent)evt).getOppositeComponent();
    }
    else if(evt instanceof ActionEvent)
    {
      final Object o = evt.getSource();
      if(o instanceof Component)
      {
        originator = (Component)o;
        opposite = originator;
      }
      else
      {
        opposite = null;
        originator = null;
      }
    }
    else if(c != null) // last trial
    {
      originator = opposite = c;
    }
    else
    {
      opposite = originator = null;
    }
	}

  public void doHandle()
  {
    if(opposite != null && (opposite instanceof JComponent))
    {
      JComponent jc = (JComponent)Objects.cast(opposite);
      // A combo box editor is replaced by its JComboBox so the path lookup starts at the combo
      // box.
      if(jc.getParent() instanceof JComboBox){
        jc = (JComponent)Objects.cast(jc.getParent());
      }

			String xpathOriginator = getUniquePath(jc);
			if(xpathOriginator != null){
				XML_element n = markup.xml_root_element().xpath_elem(xpathOriginator);
				if(n != null){
        Object target = Objects.cast(markup.getObject(n));
				if(target instanceof JComponent){
	        JComponent c = (JComponent)Objects.cast(target);
	        if(c.isFocusable())
	          c.requestFocusInWindow();
	        else if(jc.isFocusable()){
	          jc.requestFocusInWindow();
					}
	      }
				}
			}
    } 
    
  }

	private String getUniquePath(JComponent jc)
	{
		// Walks up the parent chain until a component carries __unique_xpath__; returns null when
		// no ancestor has it.
		String uniquePath = (String)jc.getClientProperty("__unique_xpath__");
		if(uniquePath == null && jc.getParent() instanceof JComponent)
			uniquePath = getUniquePath((JComponent)jc.getParent());
		return uniquePath;
	}

  public void handle()
  {
    Swing.dispatch_to_edt(() -> doHandle());
  }
}
