/*
 * Wraps a Transfer_depot document as a UI tree node and offers actions that either flag transfer
 * documents as ignored or merge the Person and Contract XML embedded in the transfer into local
 * Person and Contract_depot documents. Transfer_action carries a command string and dispatches on
 * it in doExecute; the import commands read ids and yes/no switches from the action's parameter
 * map, which the caller fills before execution. The private xpath helpers of the enclosing node
 * supply the transfer's customer number, server supplier id and its Contract and Person elements
 * to every import command.
 */
package net.evvemex.ima.gui.node;

import fad.app.IView;
import fad.app.impl.Application;
import fad.collection.Insertion_order_set;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.Managed_document_ui_node;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import ima.controller.Person;
import ima.controller.Transfer_depot;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_document_id;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.xml.om.types.Contract_depot;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Transfer_depot_ui_node extends IMA_ui_node {
	
	public Transfer_depot_ui_node(Data_model_base.AbstractRecord owner) { super(owner); }
	
	public Transfer_depot_ui_node(Transfer_depot domain_object) { super(domain_object); }

	/**
	 * Narrows the base domain object to Transfer_depot; the cast fails with ClassCastException if
	 * the node was built around some other record type.
	 */
	@Override public Transfer_depot domain_object() {
		return (Transfer_depot)super.domain_object();
	}

	@Override
	protected SortedSet<Swing_action> create_actions() {
		// Insertion_order_set keeps the actions in the order added, so the menu lists the two flag
		// commands first, then the import commands, and Delete_action last.
		SortedSet<Swing_action> actions = new Insertion_order_set<>();
		
		actions.add(new Transfer_action("cmd_flag_ignored",							"Ignorieren"));
		actions.add(new Transfer_action("cmd_flag_unignored",						"Nicht mehr ignorieren"));
		actions.add(new Transfer_action("cmd_add_inex_depot_to_local_customer",		"Depot dem lokalen Kunden zuordnen"));
		actions.add(new Transfer_action("cmd_store_inex_customer", 					"Kunde vom Server anlegen und Depot umhängen"));
		actions.add(new Transfer_action("cmd_store_inex_customer_and_depot", 		"Kunde und Depot vom Server anlegen"));
		actions.add(new Transfer_action("cmd_assign_inex_depot_to_local_customer", 	"Depot vom Server einem lokalen Depot zuordnen"));
		actions.add(new Transfer_action("cmd_create_inex_depot_for_local_customer",	"Depot dem lokalen Kunden zuordnen"));
		actions.add(new Managed_document_ui_node.Delete_action());
		
		return actions;
	}
	
	@Override
	protected boolean is_valid_popup_action(Swing_action_base action) {
		// The five import commands are never offered in the popup menu. Each flag command is shown
		// only when the Ignore value is exactly "false" or "true" respectively, so a missing or
		// other value hides both. Any other command is decided by the base class.
		switch (action.getActionCommand()) {
		case "cmd_add_inex_depot_to_local_customer":				return false;
		case "cmd_store_inex_customer":								return false;
		case "cmd_store_inex_customer_and_depot":					return false;
		case "cmd_assign_inex_depot_to_local_customer":				return false;
		case "cmd_create_inex_depot_for_local_customer":			return false;
		case "cmd_flag_ignored":									return "false".equals(domain_object().get("Ignore"));		
		case "cmd_flag_unignored":									return "true".equals(domain_object().get("Ignore"));		
		default:													return super.is_valid_popup_action(action);
		}		
	}	
	
	/**
	 * Reads the text of the first Company element under a Kundennummern element two levels below
	 * the transfer document's context.
	 */
	private String get_transfer_customer_nr() {
		return domain_object().xpath_text("*/*[name()='Kundennummern']/*[name()='Company'][1]");		
	}
	
	/**
	 * Same Company element as get_transfer_customer_nr, but returns its id attribute instead of
	 * its text.
	 */
	private String get_transfer_server_customer_supplier_id() {
		return domain_object().xpath_text("*/*[name()='Kundennummern']/*[name()='Company'][1]/@id");		
	}	
	
	/**
	 * Contract and Person are direct children of the transfer document's context element.
	 */
	private XML_element get_depot_element() {
		return domain_object().xpath_elem("*[name()='Contract']");
	}	

	private XML_element get_person_element() {
		return domain_object().xpath_elem("*[name()='Person']");
	}			
	
	// ==============================================================================================================
	//
	//   Transfer_action
	//
	// ==============================================================================================================	
	
	public class Transfer_action extends UI_node_action_base {
		
		/**
		 * Binds the action to the global UI node context; create_ui_node_action uses the other
		 * constructor to bind a copy to a specific context.
		 */
		public Transfer_action(String command, String label) {
			super(UI_node_context.global_ui_node_context());
			setName(label);
			setActionCommand(command);
		}
		
		public Transfer_action(UI_node_context ui_node_context, String command, String label) {
			super(ui_node_context);
			setName(label);
			setActionCommand(command);
		}
		
		@Override
		protected UI_node_action_base create_ui_node_action(UI_node_context inUi_node_context_clone) {
			// Copies the command and label so the clone runs the same branch of doExecute in the
			// cloned context.
			return new Transfer_action(inUi_node_context_clone, getActionCommand(), getName());
		}	
		
		@Override
		public boolean doExecute() throws Throwable {
			// With nothing selected the action does nothing and still reports success. The import
			// commands ignore the iterator and work on the enclosing node's transfer document;
			// only the flag commands walk every selected node.
			Iterator<UI_node> it = ui_node_context().current_node_iterator();
			if (!it.hasNext()) return true;
			
			if ("cmd_add_inex_depot_to_local_customer".equals(getActionCommand())) {
				add_inex_depot_to_local_customer();
			}
			
			if ("cmd_store_inex_customer".equals(getActionCommand())) {
				store_inex_customer();
			}
			
			if ("cmd_assign_inex_depot_to_local_customer".equals(getActionCommand())) {
				assign_inex_depot_to_local_customer();
			}
			
			if ("cmd_store_inex_customer_and_depot".equals(getActionCommand())) {
				store_inex_customer_and_depot();
			}			
			
			if ("cmd_create_inex_depot_for_local_customer".equals(getActionCommand())) {
				create_inex_depot_for_local_customer();
			}			
		
			if ("cmd_flag_ignored".equals(getActionCommand())) {
				// Documents are collected so a single VALUE_MODIFIED event covers the whole
				// selection instead of one event per document.
				List<Managed_document> documents = new ArrayList<>();
				while (it.hasNext()) {
					// Each selected node's domain object must be a Managed_document, otherwise the
					// cast throws.
					Managed_document d = (Managed_document)it.next().domain_object();
					documents.add(d);					
					d.flag_document("Ignore", true, false);
				}
				Managed_context mc = Managed_context.getDefaultContext();
				// Without a default context the flags are still set but no change event is fired.
				if (mc != null) mc.fire_documents_changed_event(documents, Managed_document_event_handler.EventType.VALUE_MODIFIED);
				refresh_main_view();
				return true;				
			}
			
			if ("cmd_flag_unignored".equals(getActionCommand())) {
				List<Managed_document> documents = new ArrayList<>();
				while (it.hasNext()) {
					Managed_document d = (Managed_document)it.next().domain_object();
					documents.add(d);					
					d.flag_document("Ignore", false, false);
				}
				Managed_context mc = Managed_context.getDefaultContext();
				if (mc != null) mc.fire_documents_changed_event(documents, Managed_document_event_handler.EventType.VALUE_MODIFIED);
				refresh_main_view();				
				return true;
			}
			
			return true;
		}

		/**
		 * Re-triggers focus handling on the active view so a Managed_app_view can refresh its
		 * contents; any exception, such as there being no active window, is swallowed and the
		 * refresh is skipped.
		 */
		private void refresh_main_view() {
			try {
				IView view = Application.getActiveWindow().getPage().getActiveView();
				if (view instanceof Managed_app_view) view.on_view_focus_gain();
			} catch (Exception e) {	}
		}

		private void add_inex_depot_to_local_customer() throws Throwable {
			// Expects local_customer_id, local_depot_id and server_customer_supplier_id as String
			// parameters.
			String local_customer_id = (String)getParameters().get("local_customer_id");
			String local_depot_id = (String)getParameters().get("local_depot_id");
			String server_customer_supplier_id = (String)getParameters().get("server_customer_supplier_id");

			Contract_depot local_depot = (Contract_depot)Managed_document.load(local_depot_id);
			
			// The supplier id from the transfer's Contract is written to both the Anbieter
			// reference and the Anbieter element of the local depot before the depot is handed to
			// the customer.
			String supplier_id = get_depot_element().xpath_text("*[name()='References']/*[name()='Reference' and @relation='Anbieter']/@id");
			local_depot.set_value("/Contract/References/Reference[@relation='Anbieter']/@id", supplier_id);
			local_depot.set_value("/Contract/Anbieter", supplier_id);		
			
			Person local_customer = (Person)Managed_document.load(local_customer_id);
			
			// The customer's external number is updated before update_depot runs, using the server
			// supplier id passed in as a parameter rather than the one read from the transfer.
			local_customer.update_external_customer_nr(get_transfer_customer_nr(), server_customer_supplier_id);
			local_customer.update_depot(local_depot, get_depot_element(), true);			
		}	

		private void assign_inex_depot_to_local_customer() throws Throwable {
			// Both switch parameters must be present; only the exact value "yes" turns a switch
			// on.
			boolean delete_other_depots = getParameters().get("delete_other_depots").equals("yes");
			boolean update_supplier = getParameters().get("update_supplier").equals("yes");
			
			String local_customer_id = (String)getParameters().get("local_customer_id");
			String assigned_depot_id = (String)getParameters().get("assigned_depot_id");
				
			Contract_depot assigned_depot = (Contract_depot)Managed_document.load(assigned_depot_id);			
			// Without update_supplier the assigned depot keeps its current Anbieter values.
			if (update_supplier) {
				String supplier_id = get_depot_element().xpath_text("/*/Contract/References/Reference[@relation='Anbieter']/@id");
				assigned_depot.set_value("/Contract/References/Reference[@relation='Anbieter']/@id", supplier_id);
				assigned_depot.set_value("/Contract/Anbieter", supplier_id);	
			}
			
			Person local_customer = (Person)Managed_document.load(local_customer_id);
			local_customer.update_external_customer_nr(get_transfer_customer_nr(), get_transfer_server_customer_supplier_id());
			local_customer.update_depot(assigned_depot, get_depot_element(), true);					
		
			if (delete_other_depots) {
				// other_depot_ids is a space-separated id list, e.g. "a b" loads and removes the
				// two depots a and b; it is read only when delete_other_depots is "yes".
				String[] other_ids = ((String)getParameters().get("other_depot_ids")).split(" ");
				for (String other_id : other_ids) {
					Contract_depot other_depot = (Contract_depot)Managed_document.load(other_id);
					other_depot.remove(File_line.file_line("assign_inex_depot_to_local_customer"));
				}
			}
			
		}

		private void create_inex_depot_for_local_customer() throws Throwable {			
			String local_customer_id = (String)getParameters().get("local_customer_id");
			
			// Takes a fresh Contract id from the default persistent store, stamps it onto the
			// transfer's Contract element and builds the new depot by serializing that element and
			// parsing it back.
			Managed_document_id new_depot_id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Contract");		
			XML_element element = get_depot_element();
			element.attr_val("id", new_depot_id.absolute_id());

			Contract_depot depot = (Contract_depot)Managed_document.create(new StringReader(element.serialize()));
			
			// --- set customer reference ---

			String customer_ref_path = "/Contract/References/Reference[@relation='Kunde']/@id";
			// Points the new depot's Kunde reference at the local customer before it is stored.
			depot.set_value(customer_ref_path, local_customer_id);

			depot.setChanged();			
			depot.store(File_line.file_line("create_inex_depot_for_local_customer"));
			
			depot.transform_flag(true);				
			
			// other_customer_ids is optional; when given, each listed customer loses its Company
			// entry for the transfer's server supplier id.
			if ((String)getParameters().get("other_customer_ids") != null) {
				String[] other_ids = ((String)getParameters().get("other_customer_ids")).split(" ");
				for (String other_id : other_ids) {
					Person other_customer = (Person)Managed_document.load(other_id);
					// The entry is looked up in two id forms, the bare supplier id and the path
					// form /db/ima/Supplier/<id>.xml, and each match found is removed; the
					// customer is stored even when neither is found.
					XML_element company = other_customer.xpath_elem("/*/Kundennummern/Company[@id='" + get_transfer_server_customer_supplier_id() + "']");
					if (company != null) company.remove();
					company = other_customer.xpath_elem("/*/Kundennummern/Company[@id='/db/ima/Supplier/" + get_transfer_server_customer_supplier_id() + ".xml']");
					if (company != null) company.remove();
					other_customer.setChanged();			
					other_customer.store(File_line.file_line("create_inex_depot_for_local_customer"));
				}
			}
		}

		private void store_inex_customer() throws Throwable {
			String local_depot_id = (String)getParameters().get("local_depot_id");
			 
			Contract_depot depot = (Contract_depot)Managed_document.load(local_depot_id);
			
			// Gives the transfer's Person element a fresh Person id, then creates and stores a new
			// Person from a serialized copy of it.
			XML_element customer_element = get_person_element();
			customer_element.attr_val("id", Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Person").absolute_id());
			
			XML_node person_node = customer_element.copy();
			Person person = (Person)Managed_document.create(new StringReader(person_node.serialize()));
			person.setChanged();
			person.store(File_line.file_line("store_inex_customer"));			
			
			// The existing local depot is re-pointed to the new person by id before update_depot
			// merges the transfer's Contract into it.
			depot.set_value("/Contract/References/Reference[@relation='Kunde']/@id", person.id().absolute_id());
			
			person.update_depot(depot, get_depot_element(), true);
		}
		

		private void store_inex_customer_and_depot() throws Throwable {
			// delete_other_depots must be present; only "yes" enables deletion.
			boolean delete_other_depots = getParameters().get("delete_other_depots").equals("yes");
							
			XML_element customer_element = get_person_element();
			Managed_document_id customer_id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Person");
			customer_element.attr_val("id", customer_id.absolute_id());
			
			// The person is stored first so its id already exists when it is written into the new
			// depot's Kunde reference.
			Person person = (Person)Managed_document.create(new StringReader(customer_element.copy().serialize()));
			person.setChanged();
			person.store(File_line.file_line("store_inex_customer_and_depot"));	
			
			Managed_document_id new_depot_id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Contract");		
			XML_element depot_element = get_depot_element();
			depot_element.attr_val("id", new_depot_id.absolute_id());
			
			// The transfer's Contract element must contain a Reference with relation Kunde; its id
			// is replaced by the new person's id before the depot document is created.
			depot_element.xpath_elem("*[name()='References']/*[name()='Reference' and @relation='Kunde']").attr_val("id", customer_id.absolute_id());
			Contract_depot depot = (Contract_depot)Managed_document.create(new StringReader(depot_element.serialize()));		
			depot.setChanged();			
			depot.store(File_line.file_line("store_inex_customer_and_depot"));
		
			depot.transform_flag(true);				
			
			// other_depot_ids is split before the delete switch is checked, so it must be present
			// even when delete_other_depots is not "yes".
			String[] other_ids = ((String)getParameters().get("other_depot_ids")).split(" ");
			if (delete_other_depots) {
				for (String other_id : other_ids) {
					Contract_depot other_depot = (Contract_depot)Managed_document.load(other_id);
					other_depot.remove(File_line.file_line("store_inex_customer_and_depot"));
				}
			}			
		}

	}
	
}
