package net.evvemex.ima.gui.node;

import fad.app.IApplicationWindow;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.app.page.Application_page;
import fad.swingXt.Swing;
import fad.swingXt.Swing_overlay_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.LogUtils;

import ima.controller.Broker;
import ima.controller.Investment_note;
import ima.controller.Mail_outgoing;
import ima.controller.Person;

import inex.messaging.Inex_message_handler;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ida.gui.IDAPageDescriptor;
import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ida.gui.action.Open_as_overlay_action;
import net.evvemex.ima.InexMessageHandlers;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.xml.om.types.Archive_document;
import net.evvemex.xml.om.types.Contract_depot;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * UI node whose domain object is cast to Investment_note in every command below, so those casts
 * fail for any other kind of wrapped document.
 */
public class Investment_note_ui_node extends IMA_ui_node {
	
	/**
	 * These constants serve both to register the Action_handler instances in create_actions and as
	 * the labels in Action_handler's switch, so each value must stay identical in both places.
	 */
	public static final String EMPLACE_MUSTERDEPOT_COMMAND = "cmd_emplace_musterdepot";
	public static final String EMPLACE_MAMA_COMMAND = "cmd_emplace_mama";
	public static final String ASSIGN_FONDS_COMMAND = "cmd_assign_fonds";
	
	public Investment_note_ui_node(Data_model_base.AbstractRecord ui_record) {
		super(ui_record);
	}

	public Investment_note_ui_node(Managed_document domainObject) {
		super(domainObject);
	}
	
	/**
	 * Extends the inherited action set with one Action_handler per dialog command, one for e-mail
	 * and the four fetch actions; being a SortedSet, its order comes from the set's ordering
	 * rather than from the order of the add calls.
	 */
	@Override
	protected SortedSet<Swing_action> create_actions() {
		SortedSet<Swing_action> actions = super.create_actions();
		
		actions.add(new Action_handler(EMPLACE_MUSTERDEPOT_COMMAND));
		actions.add(new Action_handler(EMPLACE_MAMA_COMMAND));
		actions.add(new Action_handler(ASSIGN_FONDS_COMMAND));
		actions.add(new Action_handler("cmd_create_email"));
		actions.add(new Get_depot_action());
		actions.add(new Get_depots_action());
		actions.add(new Get_partner_action());
		actions.add(new Get_partners_action());
		
		return actions;
	}
	
	/**
	 * The four fetch commands stay registered through create_actions but are kept out of the popup
	 * menu; every other command falls back to the superclass rule.
	 */
	@Override
	protected boolean is_valid_popup_action(Swing_action_base action) {
		switch(action.getActionCommand()) {
		case "cmd_get_depot":
		case "cmd_get_depots":
		case "cmd_get_partner":
		case "cmd_get_partners":
			return false;
		default:
			return super.is_valid_popup_action(action);
		}
	}

	/**
	 * One class serves all four command strings and dispatches on getActionCommand() at execution
	 * time.
	 */
	private class Action_handler extends Swing_action {

		public Action_handler(String commandName) {
			setActionCommand(commandName);
		}

		@Override
		protected boolean doExecute() throws Throwable {
			String commandName = getActionCommand();
			// The parameters are copied into a new map before the deferred lambdas run, so later
			// changes to this action's own parameter map do not reach them.
			Map<Object, Object> params = new HashMap<>();
			params.putAll(getParameters());
			
			switch(commandName) {
			case EMPLACE_MUSTERDEPOT_COMMAND:
				// The dialog commands are queued on the AWT event thread, so doExecute returns
				// true before the dialog even opens; a Managed_exception raised there goes to
				// Assert.debug and never to the caller.
				EventQueue.invokeLater(()->{
					try {
						emplace_musterdepot(params);
					} catch (Managed_exception e) {
						de.zendavio.util.Assert.debug(e);
					}
				});
				return true;
			case EMPLACE_MAMA_COMMAND:
				EventQueue.invokeLater(()->{
					try {
						emplace_mama(params);
					} catch (Managed_exception e) {
						de.zendavio.util.Assert.debug(e);
					}
				});
				return true;
			case ASSIGN_FONDS_COMMAND:
				EventQueue.invokeLater(()->{
					try {
						assign_fonds(params);
					} catch (Managed_exception e) {
						de.zendavio.util.Assert.debug(e);
					}
				});
				return true;
			// The e-mail command runs at once with the action's own parameter map, not the copy,
			// and since this case ends without a return it reaches the final return false whether
			// or not the mail was created.
			case "cmd_create_email":
				create_email(getParameters());
			}			
						
			return false;
		}		
	}
	
	/**
	 * Builds the dialog_mama UI document from the note with the caller's params. The document is
	 * shown in an overlay owned by the window of the __parent__ component; Assert.notNull stops
	 * with "no parent window given" when none is found. Cancel returns true without any transform.
	 * On confirmation, emplace_mama=true is passed to the note's transform and then to the
	 * transform of __parent_ui_document__, whose result is returned.
	 */
	private boolean emplace_mama(Map<Object, Object> params) throws Managed_exception {
		Managed_ui_document ui_document = ((Investment_note) domain_object()).create_ui_document("dialog_mama", params);
		Window parent_window = Assert.notNull(Swing.window_ancestor((Component) params.get("__parent__")), 
				"no parent window given");
		IDADialog d = new IDADialog(parent_window);
		d.setPageClass(Application_page.class);
		d.setOverlayEnabled(true);
		((Swing_overlay_dialog) d.getComponent()).fullscreen(true);
		((Swing_overlay_dialog) d.getComponent()).modal(true);
		IDAPageDescriptor pd = new IDAPageDescriptor(ui_document);
		// isDialogCancelled is read directly after showPage, so this code depends on the modal
		// overlay returning only once the user has closed it.
		d.showPage(pd);
		// trans_params is the note's own parameter map, and the same map object goes to both
		// transform calls below.
		Map<Object, Object> trans_params = domain_object().getParameters();
		if(d.isDialogCancelled())
			return true;
				
		trans_params.put("emplace_mama", "true");
		// The note is transformed before the parent UI document, and the parent's transform result
		// becomes the return value.
		domain_object().transform(true, trans_params);
		
		Managed_ui_document parent_ui_document = (Managed_ui_document) params.get("__parent_ui_document__");
		return parent_ui_document.transform(true, trans_params);
	}
	
	/**
	 * Same dialog pattern for dialog_musterdepot, but cancelling is not a no-op: note and parent
	 * are still transformed with reset_m_anlagesumme=true. On confirmation, depot_type chooses the
	 * flags written before both transforms, and reset_m_anlagesumme is set again.
	 */
	private boolean emplace_musterdepot(Map<Object, Object> params) throws Managed_exception {
		Managed_ui_document ui_document = ((Investment_note) domain_object()).create_ui_document("dialog_musterdepot", params);
		Window parent_window = Assert.notNull(Swing.window_ancestor((Component) params.get("__parent__")), 
				"no parent window given");
		IDADialog d = new IDADialog(parent_window);
		d.setPageClass(Application_page.class);
		d.setOverlayEnabled(true);
		((Swing_overlay_dialog) d.getComponent()).fullscreen(true);
		((Swing_overlay_dialog) d.getComponent()).modal(true);
		IDAPageDescriptor pd = new IDAPageDescriptor(ui_document);
		d.showPage(pd);
		Map<Object, Object> trans_params = domain_object().getParameters();
		if(d.isDialogCancelled()){
			trans_params.put("reset_m_anlagesumme", "true");
			domain_object().transform(true, trans_params);
			
			Managed_ui_document parent_ui_document = (Managed_ui_document) params.get("__parent_ui_document__");
			return parent_ui_document.transform(true, trans_params);
		}		
		
		// The answers are read from params, the map the dialog document was created with, after
		// the dialog has closed, not from the note.
		String depotType = (String) params.get("depot_type");
		String anlageWunsch = (String) params.get("anlagewunsch");
		String anlageHorizont = (String) params.get("anlagehorizont");
		String depotNr = (String) params.get("depotnr");
		String eigenID = (String) params.get("m_eigen_id");
		// With nullToEmpty, a missing and an empty m_eigen_id are treated alike, so only a
		// non-empty id is forwarded below.
		eigenID = Strings.nullToEmpty(eigenID);
		// "neu" marks a new model depot; "bestehend" marks transactions on an existing depot and
		// carries the wish, horizon and depot number; any other value adds no flag. A switch on a
		// null String throws NullPointerException, so depot_type must be present.
		switch (depotType) {
		case "neu":
			trans_params.put("emplace_musterdepot", "true");
			break;
		case "bestehend":
			trans_params.put("emplace_musterdepot_transactions", "true");
			// Only the wishes Sparplan and Entnahmeplan set transactionAffinity; any other wish
			// leaves it unset while still being passed on as AwTemp.
			if("Sparplan".equals(anlageWunsch))
				trans_params.put("transactionAffinity", "Sparplan");
			if("Entnahmeplan".equals(anlageWunsch))
				trans_params.put("transactionAffinity", "Entnahmeplan");
			trans_params.put("AwTemp", anlageWunsch);
			trans_params.put("AhTemp", anlageHorizont);
			trans_params.put("depotFromTransformation", depotNr);
			break;
		default:
			break;
		}
		// For example, m_eigen_id "E7" is forwarded, while a missing value, turned into "" above,
		// leaves any m_eigen_id already in trans_params untouched.
		if(!"".equals(eigenID))
			trans_params.put("m_eigen_id", eigenID);
		trans_params.put("reset_m_anlagesumme", "true");
		domain_object().transform(true, trans_params);
		
		Managed_ui_document parent_ui_document = (Managed_ui_document) params.get("__parent_ui_document__");
		return parent_ui_document.transform(true, trans_params);
	}
	
	/**
	 * Same dialog pattern for dialog_assign_fonds. Cancel returns true untouched; confirmation
	 * forwards emplace_assigned_fonds=true together with the kundendepot_neu_nr value from params,
	 * which may be null, first to the note and then to the parent.
	 */
	private boolean assign_fonds(Map<Object, Object> params) throws Managed_exception {
		Managed_ui_document ui_document = ((Investment_note) domain_object()).create_ui_document("dialog_assign_fonds", params);
		Window parent_window = Assert.notNull(Swing.window_ancestor((Component) params.get("__parent__")), 
				"no parent window given");
		IDADialog d = new IDADialog(parent_window);
		d.setPageClass(Application_page.class);
		d.setOverlayEnabled(true);
		((Swing_overlay_dialog) d.getComponent()).fullscreen(true);
		((Swing_overlay_dialog) d.getComponent()).modal(true);
		IDAPageDescriptor pd = new IDAPageDescriptor(ui_document);
		d.showPage(pd);
		Map<Object, Object> trans_params = domain_object().getParameters();
		if(d.isDialogCancelled())
			return true;
		
		String custAssDepotNr = (String) params.get("kundendepot_neu_nr");
		trans_params.put("emplace_assigned_fonds", "true");			
		trans_params.put("kundendepot_neu_nr", custAssDepotNr);
		domain_object().transform(true, trans_params);
		
		Managed_ui_document parent_ui_document = (Managed_ui_document) params.get("__parent_ui_document__");
		return parent_ui_document.transform(true, trans_params);
	}
	
	/**
	 * Refreshes depots for each selected note, either by external customer numbers through the
	 * note's first Kunde or by a depot number looked up in the ima/Contract collection. Each note
	 * gets its own task shown in a Progress_dialog, and this action listens for the end of that
	 * task to report the result. The fields are per instance and written from inside the tasks, so
	 * one caught exception or changed success text shapes the report for every note of the run.
	 */
	protected static class Get_depot_action extends UI_node_action_base  implements Swing_progress_event_listener {
		/**
		 * doExecute resets current_note but not exception or the success texts, so values set by
		 * an earlier run of this instance stay in place for the next one.
		 */
		Exception exception = null;
		IApplicationWindow parent_window;
		Investment_note current_note;
		/**
		 * Default report texts; the kundennr branch replaces them when update_depots_from_inex
		 * returns false.
		 */
		String success_header = "Depotabruf erfolgreich";
		String success_info = "Das Depot des Kunden wurde erfolgreich abgerufen.";
		
		public Get_depot_action() {
			this(UI_node_context.global_ui_node_context());
		}
		
		public Get_depot_action(UI_node_context context) {
			super(context);
			setActionCommand("cmd_get_depot");
			setName("Depot abrufen");
		}
		
		@Override
		protected UI_node_action_base create_ui_node_action(UI_node_context context) {
			return new Get_depot_action(context);
		}
		
		@Override
		protected boolean doExecute() throws Throwable {
			
			current_note = null;
			parent_window = parent_app_window();
			Progress_event_bus bus_source = progressSourceHelper();
			
			ArrayList<Investment_note> ima_notes = new ArrayList();
			Iterator nodes = ui_node_context().current_node_iterator();
			// start_progress is called before the emptiness check, so with no selected node the
			// method returns false after progress has already started.
			bus_source.start_progress();
			if(!nodes.hasNext())
				return false;
				
			// All domain objects are collected before any task is built; every node in the context
			// must be an Investment_note_ui_node, or the cast fails.
			while(nodes.hasNext()){
				Investment_note_ui_node ui_node = (Investment_note_ui_node) nodes.next();
				ima_notes.add((Investment_note) ui_node.domain_object());	
			}
			
			for(Investment_note investment_note : ima_notes){
				
				fireProgressIncremented();
				current_note = investment_note;

				// Only the first Person in Kunde is used; an empty list gives an empty Optional,
				// and the kundennr branch then does nothing.
				List<Person> kunde = (List<Person>) investment_note.get("Kunde");
				Optional<Person> kunde_opt = kunde.size() > 0 ? Optional.of(kunde.get(0)) : Optional.empty();
				String depotnr_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("depotnummer"));
				String customer_numbers_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("external_investment_customer_nr"));
				String customer_numbers_supplier_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("external_investment_customer_nr_supplier"));
				String searchtype = !"".equals(depotnr_action_param) ? "depotnr" : (!"".equals(customer_numbers_action_param) ? "kundennr" : investment_note.xpath_val("/*/Temp/Search_Type"));
				
				// The task body captures this iteration's locals (customer, parameters, search
				// type), so each task works on its own note's values.
				Task_base task = new Task_base("get_depot_task") {
					@Override
					protected void asyncExecution() throws Throwable {
						switch(searchtype) {
						case "kundennr":
							if(kunde_opt.isPresent()){
								try {
									messageSourceHelper().description("Serveranfrage läuft...");
									HashMap kundennrn = new HashMap();
									// Both comma-separated parameters are paired by position:
									// customers "A,B" with suppliers "1,2" give A→1 and B→2. The
									// supplier list therefore needs at least as many entries as
									// the customer list.
									String[] customer_nrs = customer_numbers_action_param.split(",");
									String[] supplier_ids = customer_numbers_supplier_action_param.split(",");
									for(int i=0; i< customer_nrs.length;i++)
										kundennrn.put(customer_nrs[i], supplier_ids[i]);
									// A false result is reported as "no depots available" through
									// the success texts rather than as an error.
									boolean result = kunde_opt.get().update_depots_from_inex(kundennrn, messageSourceHelper(), InexMessageHandlers.create_live_depot_message_handler());
									if(!result){
										success_header = "Depotabruf nicht erfolgreich";
										success_info = "Keine Depots vorhanden.";
									}
								} catch (Exception ex) {
									exception = ex;
								}
							}
							break;
						case "depotnr":
							try {	
								messageSourceHelper().description("Serveranfrage läuft...");
								String kundennrn = null;
								// Single quotes in the depot number are doubled, which is XQuery's
								// escape inside a single-quoted literal, so O'1 becomes O''1 and
								// the literal stays closed.
								String xquery = "for $r in collection('ima/Contract')//*[VSNR='" + depotnr_action_param.replace("'", "''") + "'] return $r";
								ResourceSet rs = Managed_context.getDefaultContext().getFirstQueryService().queryResourceSet(xquery);
								ResourceIterator res_iterator = rs.getIterator();
								//Liste der zu aktualisierenden Depots
								List<Contract_depot> depots = new ArrayList();
								while(res_iterator.hasMoreResources()) {
									Resource res = res_iterator.nextResource();
									String xml_string = res.getContent().toString();
									// Each matching resource is parsed into a Contract_depot and
									// switched to the RICH state before it is updated.
									Contract_depot con = (Contract_depot) Managed_document.make(Xml.xml_input_source(xml_string));
									con.turn_into(Managed_document.StateType.RICH);
									depots.add(con);
								}
								for(Contract_depot depot : depots) {
									messageSourceHelper().description("Depot " + depot.get("Nummer") + " aktualisieren...");
									// assign runs before update_from_inex; if either throws, the
									// exception is kept and the loop goes on with the next depot.
									try {
										depot.assign();
										depot.update_from_inex();
									} catch (Exception ex) {
										exception = ex;
									}
									// exception is never cleared inside the loop, so after one
									// failing depot, no later depot gets fund rates either,
									// although assign and update still run for it.
									if(exception == null){
										try {
											messageSourceHelper().description("Kurse für Depot " + depot.get("Nummer") + " aktualisieren...");
											depot.get_fund_rates();
										} catch (Exception ex) {
											exception = ex;
										}
									}
								}
							} catch (Exception ex) {
								exception = ex;
							}
							break;
						}
					}
				};
				// The action itself is the progress listener, and one Progress_dialog is created
				// and shown per note.
				task.addProgressListener(this);
				Progress_dialog d = new Progress_dialog(parent_app_window(), new Task[]{task});
				d.showPage();
			}
			return true;
		}
		
		/**
		 * Shows an error dialog when any task stored an exception. It then always sets
		 * refresh_depots=true on the action's parameters and transforms current_note, the note
		 * most recently taken by the loop, and hides the enclosing window only when it is a
		 * Swing_overlay_dialog. The success texts are shown only when no exception was stored.
		 */
		@Override
		public void on_progress_end(Progress_event_object event) {
			if(exception != null) {
				Message_dialog d = new Message_dialog(parent_window);
				d.setTitle("Fehler beim Depotabruf");
				d.setMessage(exception.getMessage());
				d.show();
			}
			
			Map params = getParameters();
			params.put("refresh_depots", "true");
			current_note.transform(true, params);
			Container comp = Swing.window_or_overlay_ancestor((Component) source_ui_component().get());
			if(comp instanceof Swing_overlay_dialog) {
				comp.setVisible(false);
			}
			
			if(exception == null) {
				Message_dialog d = new Message_dialog(parent_window);
				d.setTitle(success_header);
				d.setMessage(success_info);
				d.show();
			}
		}	
	}
	
	/**
	 * Same flow as Get_depot_action, restricted to customer numbers: the kundennr branch is the
	 * only one, so a note whose Search_Type is anything else gets no request.
	 */
	protected static class Get_depots_action extends UI_node_action_base  implements Swing_progress_event_listener {
		Exception exception = null;
		IApplicationWindow parent_window;
		Investment_note current_note;
		String success_header = "Depotabruf erfolgreich";
		String success_info = "Die Depots des Kunden wurden erfolgreich abgerufen.";
		
		public Get_depots_action() {
			this(UI_node_context.global_ui_node_context());
		}
		
		public Get_depots_action(UI_node_context context) {
			super(context);
			setActionCommand("cmd_get_depots");
			setName("Depots abrufen");
		}
		
		@Override
		protected UI_node_action_base create_ui_node_action(UI_node_context context) {
			return new Get_depots_action(context);
		}
		
		@Override
		protected boolean doExecute() throws Throwable {
			
			current_note = null;
			parent_window = parent_app_window();
			Progress_event_bus bus_source = progressSourceHelper();
			
			ArrayList<Investment_note> ima_notes = new ArrayList();
			Iterator nodes = ui_node_context().current_node_iterator();
			bus_source.start_progress();
			if(!nodes.hasNext())
				return false;
				
			while(nodes.hasNext()){
				Investment_note_ui_node ui_node = (Investment_note_ui_node) nodes.next();
				ima_notes.add((Investment_note) ui_node.domain_object());	
			}
			
			for(Investment_note investment_note : ima_notes){
				
				fireProgressIncremented();
				current_note = investment_note;

				List<Person> kunde = (List<Person>) investment_note.get("Kunde");
				Optional<Person> kunde_opt = kunde.size() > 0 ? Optional.of(kunde.get(0)) : Optional.empty();
				String customer_numbers_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("external_investment_customer_nr"));
				String customer_numbers_supplier_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("external_investment_customer_nr_supplier"));
				// For example, external_investment_customer_nr "4711,4712" forces "kundennr"; an
				// empty parameter defers to the note's stored Search_Type.
				String searchtype = !"".equals(customer_numbers_action_param) ? "kundennr" : investment_note.xpath_val("/*/Temp/Search_Type");
				
				Task_base task = new Task_base("get_depots_task") {
					@Override
					protected void asyncExecution() throws Throwable {
						switch(searchtype) {
						case "kundennr":
							if(kunde_opt.isPresent()){
								try {
									messageSourceHelper().description("Serveranfrage läuft...");
									HashMap kundennrn = new HashMap();
									String[] customer_nrs = customer_numbers_action_param.split(",");
									String[] supplier_ids = customer_numbers_supplier_action_param.split(",");
									for(int i=0; i< customer_nrs.length;i++)
										kundennrn.put(customer_nrs[i], supplier_ids[i]);
									// Same positional pairing as in Get_depot_action; a false
									// result switches the report to the "no depots" texts.
									boolean result = kunde_opt.get().update_depots_from_inex(kundennrn, messageSourceHelper(), InexMessageHandlers.create_live_depot_message_handler());
									if(!result){
										success_header = "Depotabruf nicht erfolgreich";
										success_info = "Keine Depots vorhanden.";
									}
								} catch (Exception ex) {
									exception = ex;
								}
							}
							break;
						}
					}
				};
				task.addProgressListener(this);
				Progress_dialog d = new Progress_dialog(parent_app_window(), new Task[]{task});
				d.showPage();
			}
			return true;
		}
		
		/**
		 * Identical reporting to Get_depot_action: error dialog first, then refresh and transform
		 * of current_note, overlay hidden, success texts only without error.
		 */
		@Override
		public void on_progress_end(Progress_event_object event) {
			if(exception != null) {
				Message_dialog d = new Message_dialog(parent_window);
				d.setTitle("Fehler beim Depotabruf");
				d.setMessage(exception.getMessage());
				d.show();
			}
			
			Map params = getParameters();
			params.put("refresh_depots", "true");
			current_note.transform(true, params);
			Container comp = Swing.window_or_overlay_ancestor((Component) source_ui_component().get());
			if(comp instanceof Swing_overlay_dialog) {
				comp.setVisible(false);
			}
			
			if(exception == null) {
				Message_dialog d = new Message_dialog(parent_window);
				d.setTitle(success_header);
				d.setMessage(success_info);
				d.show();
			}
		}	
	}

	/**
	 * Searches partners by name and prename and branches on the number of hits. No hit sets one of
	 * two failure texts. One hit fetches depots for the note's customer or, if the note has none,
	 * hands off to Get_partner_action. Several hits fetch depots for an exact match with the
	 * customer, or else open a chooser overlay. Tasks run asynchronously, one per note.
	 */
	protected static class Get_partners_action extends UI_node_action_base  implements Swing_progress_event_listener {
		Exception exception = null;
		IApplicationWindow parent_window;
		Investment_note current_note;
		/**
		 * Each task adds its note in finally, so every finished task, failed or not, enqueues
		 * exactly one entry; on_progress_end polls one per call and falls back to current_note
		 * when the queue is empty.
		 */
		ConcurrentLinkedQueue<Investment_note> finished_notes = new ConcurrentLinkedQueue<>();
		/**
		 * Turned off when the task hands off to a dialog or to Get_partner_action, which report on
		 * their own; while it is false, on_progress_end skips the refresh and the success dialog.
		 */
		boolean show_success_on_progress_end = true;
		String success_header = "Depotabruf erfolgreich";
		String success_info = "Depots wurden erfolgreich abgerufen";
		/**
		 * The only write to ui_nodes adds to it, so it grows over repeated runs of the same
		 * instance; it becomes the context of a delegated Get_partner_action.
		 */
		List<Investment_note_ui_node> ui_nodes = new ArrayList();
		
		public Get_partners_action() {
			this(UI_node_context.global_ui_node_context());
		}
		
		public Get_partners_action(UI_node_context context) {
			super(context);
			setActionCommand("cmd_get_partners");
			setName("Depots abrufen");
		}
		
		@Override
		protected UI_node_action_base create_ui_node_action(UI_node_context context) {
			return new Get_partners_action(context);
		}
		
		@Override
		protected boolean doExecute() throws Throwable {
			
			current_note = null;
			parent_window = parent_app_window();
			Progress_event_bus bus_source = progressSourceHelper();
			
			ArrayList<Investment_note> ima_notes = new ArrayList();
			Iterator nodes = ui_node_context().current_node_iterator();
			bus_source.start_progress();
			if(!nodes.hasNext())
				return false;
				
			while(nodes.hasNext()){
				Investment_note_ui_node ui_node = (Investment_note_ui_node) nodes.next();
				ima_notes.add((Investment_note) ui_node.domain_object());	
				ui_nodes.add(ui_node);
			}
			
			for(Investment_note investment_note : ima_notes){
				
				fireProgressIncremented();
				current_note = investment_note;

				List<Person> kunde = (List<Person>) investment_note.get("Kunde");
				Optional<Person> kunde_opt = kunde.size() > 0 ? Optional.of(kunde.get(0)) : Optional.empty();
				String name_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("name"));
				String prename_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("prename"));
				
				Task_base task = new Task_base("get_partners_task") {
					@Override
					protected void asyncExecution() throws Throwable {
						
						messageSourceHelper().description("Serveranfrage läuft...");
						try {
							// The first argument is passed empty, so the request is built from
							// name and prename alone.
							List<XML_node> inex_persons = get_partners_from_inex("", name_action_param, prename_action_param);
							// The two no-hit cases differ only in their texts: with a customer on
							// the note the failure is about depots, without one about finding the
							// customer.
							if(inex_persons.size() == 0 && kunde_opt.isPresent()) {
								success_header = "Depotabruf nicht erfolgreich";
								success_info = "Es wurde kein passender Kunde gefunden. Es konnten keine Depots abgerufen werden.";
								return;
							} else if(inex_persons.size() == 0) {
								success_header = "Kundenabruf nicht erfolgreich";
								success_info = "Es wurde kein passender Kunde gefunden.";
								return;
							} else if(inex_persons.size() == 1) {
								XML_node person = inex_persons.get(0);
								// The Company text is the external customer number and its id
								// attribute the supplier id; together they form the one-entry map
								// update_depots_from_inex expects.
								String customer_nr_value = person.xpath_text("*[name()='Kundennummern']/*[name()='Company']");
								String supplier_id_value = person.xpath_text("*[name()='Kundennummern']/*[name()='Company']/@id");
								if(kunde_opt.isPresent()) {
									HashMap kundennrn = new HashMap();
									kundennrn.put(customer_nr_value, supplier_id_value);
									boolean result = kunde_opt.get().update_depots_from_inex(kundennrn, messageSourceHelper(), InexMessageHandlers.create_live_depot_message_handler());
									if(!result){
										success_header = "Depotabruf nicht erfolgreich";
										success_info = "Keine Depots vorhanden.";
									}
									return;
								} else {
									// Without a customer on the note, the single hit is imported
									// through a Get_partner_action over this run's nodes, which
									// also receives this action's source component as __source__;
									// its own on_progress_end reports the result.
									show_success_on_progress_end = false;
									Collection ui_nodes_col = new ArrayList();
									ui_nodes_col.addAll(ui_nodes);
									UI_node_context context = new UI_node_context(ui_nodes_col);
									Get_partner_action get_partner_action = new Get_partner_action(context);
									Map<Object, Object> params_get_partner = new HashMap();
									params_get_partner.put("external_investment_customer_nr", customer_nr_value);
									params_get_partner.put("external_investment_customer_nr_supplier", supplier_id_value);
									params_get_partner.put("__source__", source_ui_component().get());
									get_partner_action.execute(params_get_partner);
									return;
								}
							} else {
								// With several hits, success reporting is turned off unless
								// customer_match finds the note's customer among them, in which
								// case it is turned back on and depots are fetched for that
								// person.
								show_success_on_progress_end = false;
								if(kunde_opt.isPresent()) {
									//check whether the note's customer is among the persons returned by InEx
									Optional<XML_node> matched_person_opt = Optional.ofNullable(customer_match(inex_persons, kunde_opt.get()));
									if(matched_person_opt.isPresent()) {
										show_success_on_progress_end = true;
										String customer_nr_value = matched_person_opt.get().xpath_text("*[name()='Kundennummern']/*[name()='Company']");
										String supplier_id_value = matched_person_opt.get().xpath_text("*[name()='Kundennummern']/*[name()='Company']/@id");
										HashMap kundennrn = new HashMap();
										kundennrn.put(customer_nr_value, supplier_id_value);
										boolean result = kunde_opt.get().update_depots_from_inex(kundennrn, messageSourceHelper(), InexMessageHandlers.create_live_depot_message_handler());
										if(!result){
											success_header = "Depotabruf nicht erfolgreich";
											success_info = "Keine Depots vorhanden.";
										}
										return;
									}
								}
								// With no match, a chooser opens on the note:
								// dialog_choose_customer_get_depots when the note has a customer,
								// dialog_set_customer when not, with the searched names passed
								// along.
								Map<Object, Object> params = new HashMap();
								params.put("id", investment_note.id().absolute_id());
								params.put("__source__", fusion.lang.Assert.checkNotNull(source_ui_component().get()));
								params.put("__window_source__", parent_window());
								String dialog_name = kunde_opt.isPresent() ? "dialog_choose_customer_get_depots" : "dialog_set_customer";
								params.put("dialog", dialog_name);
								params.put("prename", prename_action_param);
								params.put("name", name_action_param);
								
								XmlDocument kunden = create_persons_dom(inex_persons);
								XML_element kunden_root_element = investment_note.xpath_elem("/*/Temp"); 
								XML_element old_persons = investment_note.xpath_elem("/*/Temp/Persons"); 
								if(old_persons != null) kunden_root_element.remove_child(old_persons);
								// The built document is serialized and reloaded as a JAXP tree
								// before being appended under the note's Temp element.
								kunden_root_element.append_child(Xml.load(Xml.xml_input_source(new StringReader(kunden.serialize())), Xml.DocumentType.JAXP_TREE));
								investment_note.setChanged();
								
								Open_as_overlay_action open_action = new Open_as_overlay_action();
								// With async execution off, the overlay action runs within this
								// task's body, before the finally block enqueues the note.
								open_action.setAsyncExecutionEnabled(false);
								open_action.execute(params);							
							}

						} catch (Exception ex) {
							exception = ex;
						} finally {
							finished_notes.add(investment_note);
						}
					}
				};
				// Unlike the depot actions, these tasks run without a Progress_dialog and with
				// asynchronous execution enabled, so tasks for several notes may overlap while
				// sharing the fields above.
				task.setAsynchronousEnabled(true);
				task.addProgressListener(this);
				task.execute();				
			}
			return true;
		}
		
		@Override
		public void on_progress_end(Progress_event_object event) {
			if(exception != null) {
				Message_dialog d = new Message_dialog(parent_window);
				d.setTitle("Fehler beim Kundenabruf");
				d.setMessage(exception.getMessage());
				d.show();
			}
			
			// A polled note ties this callback to the task that finished; an empty queue falls
			// back to the loop's last note.
			Investment_note finished_note = Optional.ofNullable(finished_notes.poll()).orElse(current_note);
			if(show_success_on_progress_end) {
				Map params = getParameters();
				params.put("refresh_depots", "true");
				finished_note.transform(true, params);
				Container win_ancestor = Swing.window_or_overlay_ancestor((Component) source_ui_component().get());
				if(win_ancestor instanceof Swing_overlay_dialog) {
					win_ancestor.setVisible(false);
				}
				
				if(exception == null) {
					Message_dialog d = new Message_dialog(parent_window);
					d.setTitle(success_header);
					d.setMessage(success_info);
					d.show();
				}				
			}
		}
		
		/**
		 * Returns the first hit whose birth date, name, first name, town and postcode all equal
		 * the customer's, and whose street text contains both the customer's street and house
		 * number; null when none qualifies.
		 */
		private XML_node customer_match(List<XML_node> inex_persons, Person kunde) {
			String name = fusion.lang.Strings.nullToEmpty(kunde.get("Name"));
			String prename = fusion.lang.Strings.nullToEmpty(kunde.get("Vorname"));
			String town = fusion.lang.Strings.nullToEmpty(kunde.get("Ort"));
			String plz = fusion.lang.Strings.nullToEmpty(kunde.get("PLZ"));
			String street = fusion.lang.Strings.nullToEmpty(kunde.get("Strasse"));
			String housenumber = fusion.lang.Strings.nullToEmpty(kunde.get("Hausnummer"));
			// Birth dates are compared as yyyy-MM-dd text: a Date on 3 May 1970 becomes
			// "1970-05-03". A missing date stays "", which matches only an empty Geboren.
			Optional<Date> date = Optional.ofNullable((Date) kunde.get("Geburtsdatum"));
			String birthdate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if(date.isPresent())
				birthdate = sdf.format(date.get());
			for(XML_node person : inex_persons) {
				String name_check = fusion.lang.Strings.nullToEmpty(person.xpath_text("*[name()='Name']"));
				String prename_check = fusion.lang.Strings.nullToEmpty(person.xpath_text("*[name()='Vorname']"));
				String town_check = fusion.lang.Strings.nullToEmpty(person.xpath_text("*[name()='Ort']"));
				String plz_check = fusion.lang.Strings.nullToEmpty(person.xpath_text("*[name()='PLZ']"));
				String street_check = fusion.lang.Strings.nullToEmpty(person.xpath_text("*[name()='Strasse']"));
				String birthdate_check = fusion.lang.Strings.nullToEmpty(person.xpath_text("*[name()='Geboren']"));
				// contains("") is always true, so an empty street or house number on the customer
				// never excludes a hit.
				if(birthdate.equals(birthdate_check) &&
						name.equals(name_check) &&
						prename.equals(prename_check) &&
						town.equals(town_check) &&
						plz.equals(plz_check) &&
						street_check.contains(street) &&
						street_check.contains(housenumber)){
					return person;
				}
			}
			return null;
				
		}
		
		/**
		 * Builds a Persons element that starts with an empty Select element, then one Person per
		 * hit, copying the Company element under Kundennummern plus salutation, names, postcode,
		 * town, street and birth date. local-name() matches these elements whatever their
		 * namespace.
		 */
		private XmlDocument create_persons_dom(List<XML_node> persons) throws IOException {
			StringWriter sw = new StringWriter();
			XML_writer out = new XML_writer(sw);
			out.writeStartElement("Persons");
			out.writeStartElement("Select");
			out.writeEndElement();
			for(XML_node person : persons) {
				out.writeStartElement("Person");
				out.writeStartElement("Kundennummern");
				out.write_xml_string(person.xpath_elem("*[local-name()='Kundennummern']/*[local-name()='Company']").serialize());
				out.writeEndElement(); //Kundennummern
				out.writeStartElement("Anrede");
				out.writeString(person.xpath_text("*[local-name()='Anrede']"));
				out.writeEndElement();
				out.writeStartElement("Name");
				out.writeString(person.xpath_text("*[local-name()='Name']"));
				out.writeEndElement();
				out.writeStartElement("Vorname");
				out.writeString(person.xpath_text("*[local-name()='Vorname']"));
				out.writeEndElement();
				out.writeStartElement("PLZ");
				out.writeString(person.xpath_text("*[local-name()='PLZ']"));
				out.writeEndElement();
				out.writeStartElement("Ort");
				out.writeString(person.xpath_text("*[local-name()='Ort']"));
				out.writeEndElement();
				out.writeStartElement("Strasse");
				out.writeString(person.xpath_text("*[local-name()='Strasse']"));
				out.writeEndElement();
				out.writeStartElement("Geboren");
				out.writeString(person.xpath_text("*[local-name()='Geboren']"));
				out.writeEndElement();
				out.writeEndElement();
			}
			out.writeEndElement();
			return Xml.createDocument(sw.toString());
		}
		
		/**
		 * Builds a getPartners request from the handler's header and partner-search body, sends
		 * it, and returns every Person element directly under the response element.
		 */
		public List<XML_node> get_partners_from_inex(String cognos_number, String name, String prename) throws Exception {
			Inex_message_handler message_handler = InexMessageHandlers.create_live_depot_message_handler();
			String nachricht = message_handler.get_partners_request_string(cognos_number, name, prename);
			String header = message_handler.header_string();
			String response_method_category = "getPartners";
			
			String request = message_handler.inex_request_message(response_method_category, header, nachricht);
			XmlDocument response = message_handler.inex_message(request);
			// name() compares qualified names, so this path matches only when the response uses
			// the literal inex prefix.
			return response.xpath("//*[name()='inex:Response']/*[name()='Person']");
		}

	}

	protected static class Get_partner_action extends UI_node_action_base  implements Swing_progress_event_listener {
		Exception exception = null;
		IApplicationWindow parent_window;
		Container window_ancestor;
		Investment_note current_note;
		/**
		 * Each task sets task_note first thing, so set_kunde and the chooser branch use that
		 * task's note even while other tasks or the loop move current_note; on a thread without a
		 * value they fall back to current_note.
		 */
		ThreadLocal<Investment_note> task_note = new ThreadLocal<>();
		ConcurrentLinkedQueue<Investment_note> finished_notes = new ConcurrentLinkedQueue<>();
		boolean show_success_on_progress_end = true;
		String success_info = "Der Kunde wurde erfolgreich abgerufen.";
		
		public Get_partner_action() {
			this(UI_node_context.global_ui_node_context());
		}
		
		public Get_partner_action(UI_node_context context) {
			super(context);
			setActionCommand("cmd_get_partner");
			setName("Kunden abrufen");
		}
		
		@Override
		protected UI_node_action_base create_ui_node_action(UI_node_context context) {
			return new Get_partner_action(context);
		}
		
		@Override
		protected boolean doExecute() throws Throwable {
			
			parent_window = parent_app_window();
			// The enclosing window or overlay is captured before any task starts, so
			// on_progress_end hides that component rather than looking it up again later.
			window_ancestor = Swing.window_or_overlay_ancestor((Component) source_ui_component().get());
			Progress_event_bus bus_source = progressSourceHelper();
			
			ArrayList<Investment_note> ima_notes = new ArrayList();
			Iterator nodes = ui_node_context().current_node_iterator();
			bus_source.start_progress();
			if(!nodes.hasNext())
				return false;
			
			while(nodes.hasNext()){
				Investment_note_ui_node ui_node = (Investment_note_ui_node) nodes.next();
				ima_notes.add((Investment_note) ui_node.domain_object());
			}
			
			for(Investment_note investment_note : ima_notes){
				
				fireProgressIncremented();
				current_note = investment_note;

				String customer_numbers_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("external_investment_customer_nr"));
				String customer_numbers_supplier_action_param = fusion.lang.Strings.nullToEmpty(getParameters().get("external_investment_customer_nr_supplier"));
				HashMap<String, String> kundennrn = new HashMap();
				// One map entry pairs the customer number with the supplier id; both become ""
				// when the parameter is missing.
				kundennrn.put(customer_numbers_action_param, customer_numbers_supplier_action_param);
				
				Task_base task = new Task_base("get_partner_task") {
					@Override
					protected void asyncExecution() throws Throwable {
						try {
							// task_note is set per thread, which is why it is set inside
							// asyncExecution rather than in the loop on the calling thread.
							task_note.set(investment_note);
							XML_node inex_person = get_partner_from_inex(kundennrn);
							emplace_partner(inex_person);
						} catch (Exception ex) {
							exception = ex;
						} finally {
							finished_notes.add(investment_note);
						}
					}
				};
				task.setAsynchronousEnabled(true);
				task.addProgressListener(this);
				task.messageSourceHelper(messageSourceHelper());
				task.execute();
			}
			return true;
		}
		
		/**
		 * Sends a getPartner request built from the number map and the id of
		 * Broker.emplace_broker(), and returns the Person node selected under the inex:Response
		 * element.
		 */
		public XML_node get_partner_from_inex(HashMap kundennrn) throws Exception {
			messageSourceHelper().description("Serveranfrage läuft...");
			Inex_message_handler message_handler = InexMessageHandlers.create_live_depot_message_handler();
			String nachricht = message_handler.get_partner_request_string(kundennrn, Broker.emplace_broker().id().absolute_id());
			String header = message_handler.header_string();
			String response_method_category = "getPartner";
			
			String request = message_handler.inex_request_message(response_method_category, header, nachricht);
			XmlDocument response = message_handler.inex_message(request);
			return response.xpath_node("//*[name()='inex:Response']/*[name()='Person']");
		}			
		
		/**
		 * Reads the street split and the external numbers, then chooses one of three branches by
		 * the number of local matches; each branch either sets success_info or turns off the
		 * success report.
		 */
		private void emplace_partner (XML_node inex_person) throws Throwable {
			
			messageSourceHelper().description("Kunde wird importiert...");			
			// A null result from the split leaves Strasse and Hausnummer as they arrive in the
			// imported data.
			ArrayList<String> street_parts = split_housenumber_from_street(inex_person.xpath_text("*[name()='Strasse']"));
			String external_customer_nr = inex_person.xpath_text("*[name()='Kundennummern']/*[name()='Company']");
			String external_customer_nr_supplier_id = inex_person.xpath_text("*[name()='Kundennummern']/*[name()='Company']/@id");
			List<Person> ima_persons = ima_person_matches(inex_person);
			
			//if the fetched customer is not yet in our db, import customer and select it
			if(ima_persons.size() == 0) {
				// The leading // starts at the document root rather than at inex_person, so the
				// node found is the one a document-wide Person search returns.
				XML_node person = inex_person.xpath_node("//*[local-name()='Person']");
				StringReader src = new StringReader(person.serialize());
				Person new_ima_person = (Person) Managed_document.create(src);
				if(street_parts != null) {
					new_ima_person.set("Strasse", street_parts.get(0));
					new_ima_person.set("Hausnummer", street_parts.get(1));
				}
				new_ima_person.set("Verbindung", "Kunde");
				new_ima_person.store(File_line.file_line("emplace_partner"));
				// The KundenId written to the note comes from the @id attribute of inex_person,
				// not from the stored Person.
				String new_ima_person_id = inex_person.xpath_text("@id");
				set_kunde(new_ima_person_id);
				success_info = "Der Kunde wurde erfolgreich abgerufen, im IMA angelegt und für die Dokumentation ausgewählt.";

			//if there is exactly one customer in db matching the fetched, update its external customer number and select it
			} else if (ima_persons.size() == 1) {
				String ima_person_id = ima_persons.get(0).id().absolute_id();
				// The match is reloaded by its absolute id before its external customer number is
				// updated.
				Person customer = (Person) Managed_document.load(ima_person_id);
				customer.update_external_customer_nr(external_customer_nr, external_customer_nr_supplier_id);
				set_kunde(ima_person_id);
				success_info = "Der Kunde wurde in der Vergangenheit bereits im IMA angelegt. Es erfolgte kein Datenabgleich. Es wurde lediglich der Kunde für die Dokumentation ausgewählt.";
				
			//if there are more customers matching the fetched somehow, none of them is selected but the dialog is opened
			} else {
				// Several candidates cannot be resolved automatically, so the success report is
				// turned off and the choice is left to the dialog opened below.
				show_success_on_progress_end = false;
				Investment_note note = Optional.ofNullable(task_note.get()).orElse(current_note);
				Map<Object, Object> params = new HashMap();
				params.put("id", note.id().absolute_id());
				params.put("__source__", fusion.lang.Assert.checkNotNull(source_ui_component().get()));
				params.put("dialog", "dialog_choose_ima_customer");
				params.put("external_customer_nr", external_customer_nr);
				params.put("external_investment_supplier_id", external_customer_nr_supplier_id);
				
				XmlDocument kunden = create_persons_dom(ima_persons);
				XML_element kunden_root_element = note.xpath_elem("/*/Temp"); 
				XML_element old_persons = note.xpath_elem("/*/Temp/Persons"); 
				if (old_persons != null)
					kunden_root_element.remove_child(old_persons);
				kunden_root_element.append_child(Xml.load(Xml.xml_input_source(new StringReader(kunden.serialize())), Xml.DocumentType.JAXP_TREE));
				note.setChanged();
				
				Open_as_overlay_action open_action = new Open_as_overlay_action();
				open_action.setAsyncExecutionEnabled(false);
				open_action.execute(params);
			}
		}
		
		/**
		 * Splits at the first digit: group 1 is digit-free text ending in a non-space character,
		 * group 2 starts at the first digit. "Hauptstr. 12a" gives ["Hauptstr.", "12a"]; a street
		 * without any digit, or one starting with a digit, gives null.
		 */
		private ArrayList<String> split_housenumber_from_street(String street) {
			ArrayList<String> result = new ArrayList();
			Pattern p = Pattern.compile("^([^\\d]*[^\\d\\s]) *(\\d.*)$");
			Matcher m = p.matcher(street);
			if( m.find() ) {
				result.add(m.group(1));
			    result.add(m.group(2));
			}
			return result.size() == 2 ? result : null;		
	    }

		/**
		 * Same Persons and Select wrapper as in Get_partners_action, but each entry is the full
		 * serialized /Person element of a local Person.
		 */
		private XmlDocument create_persons_dom(List<Person> persons) throws IOException {
			StringWriter sw = new StringWriter();
			XML_writer out = new XML_writer(sw);
			out.writeStartElement("Persons");
			out.writeStartElement("Select");
			out.writeEndElement();
			for(Person person : persons) {
				XML_node person_xml = person.xpath("/Person").get(0);
				out.write_xml_string(person_xml.serialize());
			}
			out.writeEndElement();
			return Xml.createDocument(sw.toString());
		}	
		
		private void set_kunde(String id) {
			Investment_note note = Optional.ofNullable(task_note.get()).orElse(current_note);
			note.set_value("/*/Temp/Kunde/KundenId", id);
			note.set_value("/*/Temp/Kunde/Kundechoose", "true");
		}
		
		private List<Person> ima_person_matches(XML_node inex_person) throws Managed_exception, XMLDBException {
			
			String external_customer_nr = fusion.lang.Strings.nullToEmpty(inex_person.xpath_text("*[name()='Kundennummern']/*[name()='Company']"));	
			// Apostrophes are doubled, as in the depot query, so the number stays inside the
			// quoted XQuery literal in both conditions.
			String xquery = "for $r in collection('ima/Person')/Person[References/Reference[@id='" + external_customer_nr.replace("'", "''") + "'] or Kundennummern/Company[. = '" + external_customer_nr.replace("'", "''") + "']] return $r"; 
			ResourceSet rs = Managed_context.getDefaultContext().getFirstQueryService().queryResourceSet(xquery);
			ResourceIterator res_iterator = rs.getIterator();
			List<Person> persons = new ArrayList();
			while(res_iterator.hasMoreResources()) {
				Managed_document_id docid = XMLDB_persistent_store.xmldb_resource_to_id(res_iterator.nextResource()).get();
				Person person = (Person) Managed_document.load(docid);
				persons.add(person);
			}
			if(persons.size() > 0) {
				return persons;
			}

			// The fallback fetch adds its five equality predicates to one request, and their
			// combination decides which Persons come back.
			Managed_fetch_request.ManagedDocumentFetchRequest req = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Person");
			String name_action_param = fusion.lang.Strings.nullToEmpty(inex_person.xpath_text("*[name()='Name']"));
			String prename_action_param = fusion.lang.Strings.nullToEmpty(inex_person.xpath_text("*[name()='Vorname']"));
			String town_action_param = fusion.lang.Strings.nullToEmpty(inex_person.xpath_text("*[name()='Ort']"));
			String plz_action_param = fusion.lang.Strings.nullToEmpty(inex_person.xpath_text("*[name()='PLZ']"));
			String birthdate_action_param = fusion.lang.Strings.nullToEmpty(inex_person.xpath_text("*[name()='Geboren']"));
			
			Predicate pre_name = new Predicate("Name", "eq", name_action_param);
			Predicate pre_prename = new Predicate("Vorname", "eq", prename_action_param);
			Predicate pre_town = new Predicate("Ort", "eq", town_action_param);
			Predicate pre_plz = new Predicate("PLZ", "eq", plz_action_param);
			Predicate pre_birthdate = new Predicate("Geboren", "eq", birthdate_action_param);
			
			req.add(pre_name);
			req.add(pre_prename);
			req.add(pre_town);
			req.add(pre_plz);
			req.add(pre_birthdate);
			
			return req.execute();
		}				

		@Override
		public void on_progress_end(Progress_event_object event) {
			if(exception != null) {
				Message_dialog d = new Message_dialog(parent_window);
				d.setTitle("Fehler beim Kundenabruf");
				d.setMessage(exception.getMessage());
				d.show();
			}
			
			// As in Get_partners_action, each callback takes one finished note from the queue, or
			// current_note when the queue is empty.
			Investment_note finished_note = Optional.ofNullable(finished_notes.poll()).orElse(current_note);
			if(show_success_on_progress_end) {
				finished_note.set_value("/*/Temp/Kunde/Import", "false");
				finished_note.transform(true);
				if(window_ancestor instanceof Swing_overlay_dialog) {
					window_ancestor.setVisible(false);
				}			
				
				if(exception == null) {
					Message_dialog d = new Message_dialog(parent_window);
					d.setTitle("Kundenabruf erfolgreich");
					d.setMessage(success_info);
					d.show();
				}
			}
		}
	}
	
	/**
	 * Prints the note without opening the print result and finds Document entries whose Source
	 * equals the note's id. A new outgoing mail is then built from a fixed config, with the first
	 * document attached, and stored and opened. Any Throwable, including res.get(0) on an empty
	 * result, is printed and reported in one error dialog.
	 */
	private void create_email(Map<Object, Object> params) {
		try { 
			String ida_dq_id = domain_object().id().absolute_id();
			// source has the form ida:<id>:anfrage; for example, id "n1" gives "ida:n1:anfrage".
			params.put("source", "ida:" + ida_dq_id + ":" + "anfrage");
			params.put("print_open", false);
			do_print(params);
			
			// The lookup runs after do_print has returned, matching documents whose Source equals
			// the note's absolute id.
			Managed_fetch_request req = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Document");
			Predicate pre = new Predicate("Source", "eq", domain_object().id().absolute_id());
			req.add(pre);
			List<Archive_document> res = (List<Archive_document>) req.execute();
			
			// The mail is created from a config at a fixed path and switched to the RICH state
			// before its fields are set.
			Managed_configuration config = Managed_configuration.config_by_path("evvemex/ima/mail/outgoing/1.1/config.xml");
			Mail_outgoing mail = (Mail_outgoing) config.create();
			mail.turn_into(Managed_document.StateType.RICH);
			mail.set("Type", "outgoing");
			// Only the first document found is attached; further matches are ignored.
			mail.add_reference("Attachment", res.get(0).id().absolute_id());
			
			String mail_subj = "";
			// Both Analyse and New set to yes give the combined subject, either one alone gives
			// its own subject, and neither leaves the subject empty.
			if(domain_object().xpath_val("/*/Analyse").equals("yes") && domain_object().xpath_val("/*/New").equals("yes"))
				mail_subj = "Anfrage Depotanalyse & Erstellung Depotvorschlag";
			else if(domain_object().xpath_val("/*/Analyse").equals("yes"))
				mail_subj = "Anfrage Depotanalyse";
			else if(domain_object().xpath_val("/*/New").equals("yes"))
				mail_subj = "Anfrage Erstellung Depotvorschlag";
			
			mail.set("Subject", mail_subj);
			// A Receiver element of type "to", marked custom, with a fixed address is appended to
			// the mail's root element.
			XML_element receiver = mail.xml_root_element().append_element("Receiver");
			receiver.attr_val("type", "to");
			receiver.attr_val("custom", "true");
			receiver.setText("depotanfrage@mail.example");
			
			
			// The mail is transformed with the shared params, marked changed, assigned and stored
			// before Open_action receives its id and config file name.
			mail.transform(true, params);
			mail.setChanged();
			mail.assign();
			mail.store(File_line.file_line("investment_create_mail"));
			
			Open_action o_act  = new Open_action();
			o_act.putParameters(params);
			o_act.putParameter("id", mail.id().absolute_id());
			o_act.putParameter("config", config.getConfigFileName());
			o_act.execute();
			
		} catch(Throwable ex) {
			ex.printStackTrace();
			// One message covers every failure, from printing through opening, whatever the
			// Throwable was.
			Message_dialog d = new Message_dialog("Fehler bei Erstellung der E-Mail",
			        "Die E-Mail konnte nicht erstellt werden.\nAlternativ können Sie den Schaden drucken und in einer E-Mail als Anhang wählen.",
			        LogUtils.ERROR.intValue());
				d.show();
		}
	}

	/**
	 * Puts the note in as __domainObjectTarget__ and runs the print action synchronously.
	 */
	private void do_print(Map<Object, Object> params) throws Throwable {
		
		params.put("__domainObjectTarget__", (Investment_note) domain_object());
		Print_action print_action = new Print_action();
		print_action.setAsyncExecutionEnabled(false);
		// putAll lets the print action's own parameters overwrite the caller's entries that share
		// a key.
		params.putAll(print_action.getParameters());
		print_action.execute(params);					
	}
}
