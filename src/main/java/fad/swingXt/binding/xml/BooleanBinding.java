/*
 * Binds a two-state component, a JCheckBox or otherwise an INSwitch where value 1 means on, to a
 * managed text value. getComponentValue turns the selection into "yes"/"no", into "1"/"0" when the
 * binding-format client property is numeric, or into an empty string when empty-true is set and
 * the component is selected. setComponentValue turns such text back into a selection. setComponent
 * adds listeners and release removes the same set, so the two must stay in step. autosubmit limits
 * how often submits happen for each IDAButtonGroup, using a counter map shared by all instances.
 */
package fad.swingXt.binding.xml;

import fad.lang.Types;
import fad.swingXt.INSwitch;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.util.EventObject;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.evvemex.ida.gui.IDAButtonGroup;

public class BooleanBinding extends Abstract_binding
{
  /**
   * Holds one counter per button group, keyed weakly so that a group nothing else refers to drops
   * out of the map; autosubmit only ever stores 0 or the old count plus one.
   */
  private static final Map<IDAButtonGroup, Integer> groups = new WeakHashMap<IDAButtonGroup, Integer>();
	
	public BooleanBinding(JCheckBox component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	public BooleanBinding(JComponent component, Object managedObj,
			String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	@Override
  protected void evaluateType(){
	  super.evaluateType();
  }
	
	public JCheckBox getCheckBox(){
		return getComponent() instanceof JCheckBox ? (JCheckBox)getComponent() : null;
	}
	
	public INSwitch getINSwitch(){
		return getComponent() instanceof INSwitch ? (INSwitch)getComponent() : null;
	}
	
	public boolean isCheckBox(){
		return getComponent() instanceof JCheckBox;
	}
	
	public Object getComponentValue(){
	  Object componentValue = null;
	  boolean isSelected;
	  // Any format other than "numeric" gives the yes/no form.
	  String format = StringUtil.toString(getComponent().getClientProperty("binding-format"));
	  // Any component that is not a JCheckBox is read as an INSwitch, where only value 1 counts as
	  // selected.
	  if(isCheckBox())
	    isSelected = getCheckBox().getModel().isSelected();
	  else
	    isSelected = getINSwitch().getValue() == 1;

      // Order decides the result: selected with empty-true gives "" even when numeric; selected
      // and numeric gives "1"; unselected and numeric gives "0"; selected otherwise gives "yes";
      // anything left stays "no".
      componentValue = "no";
      if(isSelected && isEmptyTrue())
        componentValue = "";
      else if(isSelected && format.equals("numeric"))
        componentValue = "1";
      else if(format.equals("numeric"))
        componentValue = "0";
      else if(isSelected)
        componentValue = "yes";
	                  
		return componentValue;
	}
	

  @Override
  public void release()
  {
    // Removes exactly the listeners that setComponent added for this kind of component; the base
    // release runs last.
    if(isCheckBox())
      getCheckBox().getModel().removeItemListener(getEventHandler());
    else{
      getINSwitch().getModel().removeChangeListener(getEventHandler());
      getComponent().removeKeyListener(getEventHandler());
      getComponent().removeMouseListener(getEventHandler());
    }
    super.release();
  }

  /**
   * Reads the empty-true client property on every call, so a later change to the property affects
   * the next read or write.
   */
  private boolean isEmptyTrue()
  {
    return bool(StringUtil.toString(getComponent().getClientProperty("empty-true")));
  }
  
  @Override
  public void setComponent(JComponent component){
    // The base class must store the component first, because isCheckBox and the getters read it
    // back; a JCheckBox gets an item listener on its model, and an INSwitch gets a change listener
    // on its model plus key and mouse listeners.
    super.setComponent(component);
    if(isCheckBox())
    	getCheckBox().getModel().addItemListener(getEventHandler());
    else{
    	getINSwitch().getModel().addChangeListener(getEventHandler());
    	getComponent().addKeyListener(getEventHandler());
    	getComponent().addMouseListener(getEventHandler());
    }
  }
  
  /**
   * Does nothing while autosubmit is disabled; a component without an IDAButtonGroup.identifier
   * client property submits on every call.
   */
  public void autosubmit(EventObject evt)
  {
    if(isAutosubmitEnabled()){
      IDAButtonGroup buttonGroup = (IDAButtonGroup)getComponent().getClientProperty("IDAButtonGroup.identifier");
      if(buttonGroup != null)
        {
          // Example: the first event of a group finds no entry, stores 0 and submits; the second
          // finds 0 and stores 1 without submitting; the third finds 1, resets to 0 and submits.
          Integer cnt = groups.get(buttonGroup);
          if(cnt == null)
            {
              groups.put(buttonGroup, 0);
              super.autosubmit(evt);
            }
          else if(cnt == 1)
            {
              groups.put(buttonGroup, 0);
              super.autosubmit(evt);
            }
      
          else
            groups.put(buttonGroup, cnt + 1);
        }
      else
        super.autosubmit(evt);
    }
  }

  @Override
  public void setComponentValue(Object value)
  {
    // The value must be non-null, since toString is called on it directly.
    boolean isSelected = Types.bool(value.toString(),!Strings.isEmpty(value));
    boolean currentSelected;
    if(isCheckBox())
      currentSelected = ((JCheckBox)super.getComponent()).getModel().isSelected();
    else
    	currentSelected = ((INSwitch)super.getComponent()).getValue() == 1;
    // && binds tighter than ||. So an empty value selects when empty-true is set, and an already
    // selected component stays selected unless the value is a false one (no, false, 0).
    if(isEmptyTrue() && Strings.isEmpty(value) || (currentSelected && Types.bool(value.toString(), true)))
      isSelected = true;
    
    // An INSwitch is written as 1 or 0, which matches the value == 1 test used when reading.
    if(isCheckBox()){
      ((JCheckBox)super.getComponent()).getModel().setSelected(isSelected);
    }
    else{
      ((INSwitch)super.getComponent()).setValue(isSelected?1:0);
    }
  }
}
