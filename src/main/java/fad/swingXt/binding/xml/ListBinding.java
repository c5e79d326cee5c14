package fad.swingXt.binding.xml;

import fad.swingXt.Swing_list;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.String_id;
import fad.util.Assert;

import javax.swing.JComponent;

import ixrerix.XML_element;

/**
 * Bindet eine {@link Swing_list} an ein {@link XML_element}.
 * 
 * <p>Wird eine Liste von Element mit dieser Bindung verwendet,
 * so ist das übereinstimmende DataModel {@link Data_model}.</p> 
 *
 */
public class ListBinding extends Abstract_binding{

	/**
	 * Set in setComponent(); getComponent() returns this field, so it is null before that.
	 */
	private Swing_list list;
	
	/**
	 * Erzeugt eine neue {@link ListBinding}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public ListBinding(Swing_list cmp, Object target, String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Erzeugt eine neue {@link ListBinding}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public ListBinding(JComponent cmp, Object target, String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Selektiert den Eintrag mit der übergebenen Id
	 */
	@Override
	public void setComponentValue(Object value) {
		String value_id = (String)value;
		// Selection by id works only with a Data_model; other models ignore the value.
		if(!(list.getWrappedModel() instanceof Data_model))
			return;
			
		Data_model model = (Data_model)list.getWrappedModel();
		for(String id : value_id.split(";")){
		Data_model.Record record = model.getRecord(new String_id(id));
		
		if(record != null){
			int index = record.getIndex();
			// The record index refers to the model and must be converted to the view index when
			// the list is sorted or filtered.
			index = list.convertRowIndexToView(index);
			// The selection is extended, not replaced, so earlier selections stay.
			if(list.getCheckListManager().isEnabled()){
				list.getCheckListManager().addSelectionInterval(index, index);
			} else {
				list.getSelectionModel().addSelectionInterval(index, index);	
				// Scrolls only to rows present in the view.
				if (index >= 0)
					list.ensureIndexIsVisible(index);
			}
		}
		}
	}
	
	/**
	 * Ermittelt Wert der {@link JComponent} und gibt
	 * diesen zurück
	 * 
	 * @return
	 */
	@Override
	public Object getComponentValue() {
		Object newCompValue = null;
		if(list.getWrappedModel() instanceof Data_model){
			Data_model model = (Data_model)list.getWrappedModel();
			int [] rows;
			
			if(list.getCheckListManager().isEnabled())
				rows = list.getCheckListManager().getSelectedRows();
			else
				rows = list.getSelectedIndices();
			
			// ids of the selected records, separated by ';'
			StringBuffer ids = new StringBuffer();
			// Ids of the selected records are joined with ';', e.g. rows with ids 4 and 7 give
			// "4;7"; no selection gives "".
			for(int i = 0; i < rows.length; i++){
				if(i > 0) ids.append(";");
				ids.append(model.getRecord(list.convertRowIndexToModel(rows[i])).getId());
			}
			newCompValue = ids.toString();
			
		} else if(list.getCheckListManager().isEnabled()){
			
			int index = list.getCheckListManager().getMinSelectionIndex();
			// No checked row leaves the value null.
			newCompValue = index == -1
					? newCompValue
					: list.getModel().getElementAt(index);
		} else {
			newCompValue = list.getSelectedValue();
		}
		return newCompValue;
	}
	
	/**
	 * Gibt die dieser Binding übergeordnete
	 * Swing_list  zurück
	 * 
	 * @return list
	 */
	@Override
	public JComponent getComponent() {
		return list;
	}
	
	/**
	 * Gibt das Xml-Element für diese {@link ListBinding} 
	 * zurück
	 */
	@Override
	public XML_element getXmlNode(){
		XML_element node = super.getXmlNode();
		if (node != null) {
			try {
				// The node is looked up again from its parent using the binding path; any failure
				// yields null.
				node = node.parent().xpath_elem(getPath());
			} catch (Exception e) {
				Assert.debug(e);
				node = null;
			}
		}
		return node;
	}
	
	/**
	 * Ressourcen freigeben
	 */
	@Override
	public void release() {
		// Must match the source chosen in setComponent(); the check-list state must not change
		// between setup and release.
		if(list.getCheckListManager().isEnabled())
			list.getCheckListManager().removeListSelectionListener(getEventHandler());
		else
			list.removeListSelectionListener(getEventHandler());
		super.release();
	}
	
	/**
	 * Instaliert {@link #getEventHandler()} an 
	 * die {@link Swing_list} dieses {@link ListBinding}  
	 * 
	 * @param component
	 */
	@Override
	public void setComponent(JComponent component) {
		super.setComponent(component);
		list = (Swing_list) component;
		if(list.getCheckListManager().isEnabled())
			list.getCheckListManager().addListSelectionListener(getEventHandler());
		else
			list.addListSelectionListener(getEventHandler());
	}
	
}
