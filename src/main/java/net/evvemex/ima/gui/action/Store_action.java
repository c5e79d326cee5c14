/*
 * Loads the managed document named by the "id" parameter and can replace its XML content with the
 * root of a copy of the first element of the "xml" list. It then marks the document changed and
 * stores it.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;

import java.util.List;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;

import ixrerix.XML_element;

@SuppressWarnings("serial")
public class Store_action extends Swing_action_base {

	public Store_action() {
		setActionCommand("cmd_store");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected boolean doExecute() {

		// "id" is required; without it toString throws before anything is loaded.
		String managed_id = getParameter("id").toString();
		Object xml_root = getParameter("xml");

		try {
			Managed_document doc = Managed_document.load(managed_id);
			if(xml_root != null) {
				// "xml" must be a List whose first item is an XML_element.
				doc.xml_root_element(((XML_element) ((XML_element) ((List) getParameter("xml")).get(0)).copy()).getRootElement());
			}
			doc.setChanged();
			doc.store(File_line.file_line("store_action"));
		}catch(Managed_exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

}
