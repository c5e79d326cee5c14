/*
 * Sets, adds or removes the Reference with relation 'Halter' in the document named by the "parent"
 * parameter, pointing it at the absolute id of the "child" document, then marks the document
 * changed and stores it under the "idasetfieldaction" file line.
 */
package net.evvemex.ida.gui.action;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import ixrerix.XML_element;

public class IDASetFieldAction extends Managed_abstract_action {
	
	public static final String ACTION_COMMAND = "cmd_set_field";
	
	public IDASetFieldAction() {
		super(ACTION_COMMAND);
	}

	@Override
	protected boolean doExecute() throws Throwable {
		/*
		 *  Parameters: 
		 *  parent - "document_id"
		 *  child - "child_document_id" (empty removes the reference)
		 */
		
		String parentDocume	= (String) getParameter("parent");
		String childDocume  = (String) getParameter("child");
		String fieldname	= (String) getParameter("field");
		
		Managed_document document = Managed_document.load(Managed_document_id.get(parentDocume));
		document.turn_into(Managed_document.StateType.RICH);
		
		// Whether this finds an element decides below between updating the existing reference and
		// appending a new one.
		XML_element el = document.xpath_elem("/*/References/Reference[@relation='Halter']");
				
		// Only an empty string removes the reference; a null "child" parameter is not equal to ""
		// and goes on to the lookup in the else branch.
		if ("".equals(childDocume)) {
			document.xpath_elem("/*/References").remove_child(el);
		} else {
			Managed_document_id childId = Managed_document_id.get(childDocume);
			
			// Reusing the found element means repeated calls rewrite its id instead of adding
			// another Halter reference.
			if (el != null) {
				el.attr_val("id", childId.absolute_id());			
			} else {
				
				XML_element reference = document.xpath_elem("/*/References").append_element("Reference");

				reference.attr_val("relation", "Halter");	
				reference.attr_val("id", childId.absolute_id());			
			}
		}
		
		document.setChanged();
		document.store(File_line.file_line("idasetfieldaction"));
		
		return true;
	}
}
