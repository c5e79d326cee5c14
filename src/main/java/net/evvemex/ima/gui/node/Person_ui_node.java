/*
 * Builds and runs the actions offered for a person node in the UI tree. These actions reassign the
 * person's broker, fetch depots in the background, build a quick comparison note through XSLT,
 * merge persons, create an outgoing access mail and open an INEX deeplink. Some actions are added
 * only under runtime conditions: the broker count, sync or SMTP preferences, or IDE mode. The
 * depot fetch splits its work between doExecute, which resets the shared fields and starts an
 * asynchronous task, and on_progress_end, which reads what the task left in those fields. Broker
 * assignment runs directly for one selected node, or inside a progress dialog task for several.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.Swing_overlay_dialog;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Action_dispatcher;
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
import fad.util.LogUtils;
import fad.util.SystemUtil;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import ima.controller.Broker;
import ima.controller.IMA_sync_preferences;
import ima.controller.Mail_outgoing;
import ima.controller.Person;
import ima.controller.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

import javax.swing.JComponent;

import kima.KIMA_Delete_Action;
import kima.KIMA_New_Action;
import kima.KIMA_Send_Action;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_fetch_request;
import managed_data.Managed_file_resolver;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.New_action;
import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.InexMessageHandlers;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.xml.xslt.resolve.IMA_xsl_uri_resolver;
import net.sf.saxon.om.Item;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;
import ixrerix.saxon.Tiny_document;

public class Person_ui_node extends Contact_base_ui_node {

	public Person_ui_node( final Data_model_base.AbstractRecord rec ) {
		super( rec );
	}

	public Person_ui_node(Person p ) {
		super( p );
	}

	@Override
	protected SortedSet<Swing_action> create_actions() {
		final SortedSet<Swing_action> actions = super.create_actions();

		// The broker action is offered only when more than one broker exists. If counting throws,
		// the exception goes to Assert.debug and the remaining actions are still added.
		try { if (Broker.count () > 1) actions.add ( new Assign_another_broker_action() ); } catch (Exception e) {
			Assert.debug( e );
		}
		// The deeplink action exists only while INEX sync is activated in the preferences.
		if (IMA_sync_preferences.ima_sync_preferences().is_activated())
			actions.add (new Person_ui_node.PersonHandler("cmd_get_deeplinks", "Frage INEX"));

		if (SystemUtil.IDE_MODE)
			actions.add ( new Comparison_by_person_action() );
		
		actions.add(new KIMA_New_Action(domain_object()));
		actions.add(new KIMA_Send_Action(domain_object()));
		actions.add(new KIMA_Delete_Action(domain_object()));
		actions.add ( new Person_ui_node.ActionHandler ( "cmd_get_depots" ) );
		// Without a usable SMTP setup, the mail action is never added.
		if (Preferences.app_preferences().smtp_active_and_valid()) {
			actions.add(new Person_ui_node.PersonHandler ( "cmd_create_email", "Versenden" ) );
		}
		actions.add(new Person_ui_node.PersonHandler ( "cmd_merge", "Personen zusammenführen" ) );
		actions.add ( new Person_ui_node.ActionHandler ( "cmd_copy_document" ) );
		return actions;
	}

	/**
	 * Runs cmd_copy_document synchronously and cmd_get_depots as an asynchronous task. The fields
	 * below are shared between that task and on_progress_end, which reads them once the task has
	 * ended.
	 */
	private class ActionHandler extends Swing_action implements Swing_progress_event_listener {

		IApplicationWindow parent_window;
		Exception exception = null;
		String success_header = "Depotabruf erfolgreich";
		String success_info = "Die Depots des Kunden wurden erfolgreich abgerufen.";
		
		public ActionHandler(String action_command ) {

			setActionCommand( action_command );

			// Only cmd_get_depots receives a display name here; other commands keep whatever name
			// the base class gives them.
			switch ( action_command ) {
			case "cmd_get_depots" : setName( "Depots abrufen" ); break;
			}
		}


		@Override
		protected boolean doExecute() throws Throwable {

			// Captured here because on_progress_end runs later and needs the window as the owner
			// of its dialogs.
			parent_window = parent_app_window();

			Person person = (Person) Person_ui_node.this.domain_object();

			switch ( getActionCommand() ) {

			case "cmd_copy_document" : {
				return copy_selected_note( getParameters() );
			}

			case "cmd_get_depots" : {
				// Both parameters are comma-separated lists whose entries pair up by position. A
				// missing parameter becomes an empty string, which selects the person's own
				// customer numbers below.
				String customer_numbers_action_param = Strings.nullToEmpty( getParameters().get("external_investment_customer_nr"));
				String customer_numbers_supplier_action_param = Strings.nullToEmpty(getParameters().get("external_investment_customer_nr_supplier"));
				// Reset so that an error or "no depots" message from an earlier run does not leak
				// into this one.
				exception = null;
				success_header = "Depotabruf erfolgreich";
				success_info = "Die Depots des Kunden wurden erfolgreich abgerufen.";

				Task_base get_depots_task = new Task_base("get_depots_task") {
					@Override
					protected void asyncExecution() throws Throwable {
						try {

							messageSourceHelper().description("Serveranfrage läuft...");
							HashMap<String, String> effective_customer_map = new HashMap<>();
							// Example: "111,222" with "A,B" gives {111=A, 222=B}. A repeated
							// customer number keeps the last pairing. If the supplier list has
							// fewer entries, the index exception is caught below and reported as
							// an error.
							if (!"".equals(customer_numbers_action_param)) {
								String[] numbers = customer_numbers_action_param.split(",");
								String[] supplier_numbers = customer_numbers_supplier_action_param.split(",");
								for (int j = 0; j < numbers.length; j++) {
										effective_customer_map.put(numbers[j], supplier_numbers[j]);
								}
							}

							else
								effective_customer_map = person.external_investment_customer_numbers();

							// A false result keeps exception null, so on_progress_end still shows
							// the normal result dialog, but with these "not successful / no
							// depots" texts.
							if (! person.update_depots_from_inex(effective_customer_map, messageSourceHelper()
									, InexMessageHandlers.create_live_depot_message_handler() ) ) {
								ActionHandler.this.success_header = "Depotabruf nicht erfolgreich";
								ActionHandler.this.success_info = "Keine Depots vorhanden.";
							}
						}catch (Exception e) {
							// The exception is not propagated; it is stored so that
							// on_progress_end can show it in an error dialog.
							Assert.debug(e);
							ActionHandler.this.exception = e;
						}
					}
				};


				// Registering this action as progress listener is what makes on_progress_end run
				// after the asynchronous execution.
				get_depots_task.messageSourceHelper( messageSourceHelper() );
				get_depots_task.setAsynchronousEnabled(true);
				get_depots_task.addProgressListener(this);
				get_depots_task.execute();
			}
			break;

			}
			// For depots this returns before the task has finished; unrecognised commands also
			// return true.
			return true;
		}

        @Override
        public void on_progress_end(Progress_event_object event) {
        		// Even after an error the person is still re-transformed and the overlay is still
        		// closed below; only the success dialog is skipped.
        		if(exception != null) {
        			Message_dialog error_md = new Message_dialog(parent_window);
        			error_md.setTitle("Fehler beim Depotabruf");
				error_md.setMessage(exception.getMessage());
				error_md.show();
        		}
        		
        		// The raw cast lets string entries be written straight into the action's own
        		// parameter map before it is handed to transform.
        		Map<String, String> parameters = (Map) getParameters();
        		parameters.put("msc_customer_nr","");
        		parameters.put("refresh_depots", "true");
        		
			Person_ui_node.this.domain_object().transform(true, parameters);
			// Closes the overlay dialog that holds the source component, if there is one; a plain
			// window stays open.
			Object owoc = Swing.window_or_overlay_ancestor((Component) source_ui_component().get());
			if( owoc instanceof Swing_overlay_dialog ) ((Swing_overlay_dialog) owoc).setVisible( false );
			if (exception == null) {
				Message_dialog md = new Message_dialog( parent_window );
				md.setTitle( success_header );
				md.setMessage( success_info );
				md.show();
			}
		}

	}


	@Override
	protected boolean is_valid_popup_action(Swing_action_base a) {

		switch( a.getActionCommand() ) {
		case "cmd_merge" : return ( ( getProcessingNodes().size() >= 2 ) && ( getProcessingNodes().size() <= 5 ) ) && getProcessingNodes().stream()
				.map( n -> ! ( n instanceof Company_ui_node ) ).allMatch( b -> b );
		case "cmd_get_depots" : return false;
		case "cmd_export" : return ( getProcessingNodes().size() == 1 );
		case "cmd_create_email" : return false;
		default : return super.is_valid_popup_action( a );
		}

	}

	/**
	 * Transformations are switched off while the person is loaded rich, pointed at the new
	 * "Betreuer", stored and thinned again. The finally block turns them back on even if storing
	 * throws. The method returns true whenever no exception occurs.
	 */
	public boolean assign_another_broker( Broker another_broker ) throws Exception {

		Person person = (Person) domain_object();

		person.transformation_chain().transformation_enabled(false);

		try {
			person.turn_into( Managed_document.StateType.RICH );
			person.setRelatedDocument( "Betreuer", another_broker );
			person.store( File_line.file_line( "assign_another_broker" ) );
			person.turn_into( Managed_document.StateType.THIN );
			return true;

		} finally {
			person.transformation_chain().transformation_enabled(true);
		}
	}


	/**
	 * Lets the user pick a broker once in a modal table dialog, then assigns that broker to every
	 * node in the action's context.
	 */
	private static class Assign_another_broker_action extends UI_node_action_base {

		private Optional<Broker> optional_broker;

		public Assign_another_broker_action() {
			this( UI_node_context.global_ui_node_context() );
		}
		public Assign_another_broker_action( UI_node_context context ) {
			super( context );
			setActionCommand( "cmd_assign_another_broker" );
			setName( "Betreuer zuordnen" );
		}

		@Override
		protected Assign_another_broker_action create_ui_node_action( UI_node_context context ) {
			return new Assign_another_broker_action( context );
		}

		private Optional<Broker> choose_broker() throws IOException {

			// The dialog content is built from an XML view description loaded as a tiny tree.
			JComponent select_broker_page = ( JComponent ) new Managed_ui_document.Managed_processor().getObject(
					Xml.load(
							Managed_file_resolver.getResolver().getInputStream( "evvemex/ima/views/select_broker.xml" ),
							Xml.DocumentType.TINY_TREE ).getRootElement()
					);

			// If the dialog is cancelled, nothing is assigned (shown at 620 by 400).
			if ( ! show_component_modal( select_broker_page, source_window_ancestor().get(), 620, 400 ) )
				return Optional.empty();

			// The view must contain a Swing_table, and only the first one found is read; without
			// one, the method fails hard.
			List<?> tables = Swing.components_by_class( select_broker_page, Swing_table.class );
			if ( tables.size() == 0 )
				throw new RuntimeException( "fatal error Person_ui_node.choose_broker ()" );
			Swing_table table = ( Swing_table ) tables.get( 0 );
			int row_index = table.getSelectedRow();
			if ( row_index < 0 )
				return Optional.empty();
			// The view row is converted to a model index so that a sorted or filtered table still
			// yields the broker that was clicked.
			return Optional.ofNullable( ( ( Broker ) table.data_model().getRecord( table.convertRowIndexToModel( row_index ) ).getDomainObject() ) );

		}

		@Override
		protected boolean doExecute() throws Throwable {

			// With no selected node, no dialog is opened and the action reports false.
			if ( ! ui_node_context().current_node_iterator().hasNext() )
				return false;

			optional_broker = choose_broker();

			if ( ! optional_broker.isPresent() )
				return false;

			Broker broker = optional_broker.get();

			// One node is handled on the calling thread, and its progress reports go nowhere.
			if ( ui_node_context().count() == 1 )
				return assign_brokers( broker, EMPTY_PROGRESS_EVENT_BUS );

			// Several nodes are processed in a task shown by a progress dialog, so the progress
			// bar follows each assignment.
			Task_base assigner_task = new Task_base() {
				protected void asyncExecution() throws Throwable {
					assign_brokers( broker, progress_source_helper() );
				}};

			new Progress_dialog( parent_app_window(), new Task[] { assigner_task } ).showPage();

			return true;
		}

		/**
		 * Progress runs from 0 to the node count and is incremented before each node. The loop
		 * stops at the first node that returns false. Every node in the context must be a
		 * Person_ui_node, or the cast fails. fireProgressEnded runs in every case.
		 */
		private boolean assign_brokers( Broker broker, Progress_event_bus source ) throws Exception {

			Iterator<?> nodes = ui_node_context().current_node_iterator();
			source.start_progress( 0, ui_node_context().count() );
			try {

				while ( nodes.hasNext() ) {
					Person_ui_node node = ( Person_ui_node ) nodes.next();
					source.increment_progress();
					if ( ! node.assign_another_broker( broker ) )
						return false;
				}
				return true;

			} finally {
				fireProgressEnded();
			}

		}

	}

	/**
	 * Available only in IDE mode. It turns the first selected person and their related documents
	 * into a new comparison note through an XSLT stylesheet.
	 */
	private static class Comparison_by_person_action extends UI_node_action_base {

		public Comparison_by_person_action() {
			this( UI_node_context.global_ui_node_context() );
		}

		public Comparison_by_person_action( UI_node_context context ) {
			super( context );
			setActionCommand( "cmd_new_comparison_by_person" );
			setName( "Schnellvergleich" );
		}

		@Override
		protected Comparison_by_person_action create_ui_node_action( UI_node_context context ) {
			return new Comparison_by_person_action( context );
		}

		/**
		 * Each document is loaded rich before its root element is converted; documents that yield
		 * no node info are silently left out.
		 */
		private Collection<Item> to_node_info_collection( Iterator<Managed_document> documents ) {

			Collection<Item> node_info_collection = new ArrayList<>();

			while ( documents.hasNext() ) {
				Managed_document document = documents.next();
				document.turn_into( Managed_document.StateType.RICH );
				Optional<Item> node_info = XSL_transformer.convert_to_node_info( ( ( JAXP_node ) document.xml_root_element() ).underlying_impl() );
				if ( node_info.isPresent() )
					node_info_collection.add( node_info.get() );
			}

			return node_info_collection;

		}

		@Override
		protected boolean doExecute() throws Throwable {

			if ( ! ui_node_context().current_node_iterator().hasNext() )
				return false;

			// Only the first node in the context is used, even when several are selected.
			Person person = ( Person ) ui_node_context().current_node_iterator().next().domain_object();

			person.turn_into( Managed_document.StateType.RICH );

			List<Managed_document> assets = person.getRelational( "Asset" );
			List<Managed_document> marriage_relations = person.getRelational( "Ehe" );
			List<Managed_document> partnership_relations = person.getRelational( "Gemeinschaft" );
			List<Managed_document> parents_relations = person.getRelational( "Eltern" );
			List<Managed_document> children_relations = person.getRelational( "Kinder" );

			XSL_transformer xslt = XSL_transformer.create( new Managed_stylesheet( "evvemex/web/comparison/1.2/assets_to_comparison.xsl" ) );
			xslt.setURIResolver( IMA_xsl_uri_resolver.createDefaultResolver() );

			// The transform input is a dummy element; all real data reaches the stylesheet through
			// parameters.
			XmlDocument input = Xml.createDocument( "<r/>" );

			Collection<Item>
			assets_info_collection = to_node_info_collection( assets.iterator() ), marriage_info_collection = to_node_info_collection( marriage_relations.iterator() ),
			partnership_info_collection = to_node_info_collection( partnership_relations.iterator() ), parents_info_collection = to_node_info_collection( parents_relations.iterator() ),
			children_info_collection = to_node_info_collection( children_relations.iterator() );

			Optional<Item>  person_info = XSL_transformer.convert_to_node_info( person.xml_root_element() );

			// The relation parameters are set only when the person converts; class_id is always
			// set.
			if ( person_info.isPresent() ) {
				xslt.setParameter( "person", person_info );
				xslt.setParameter( "assets", assets_info_collection );
				xslt.setParameter( "marriage", marriage_info_collection );
				xslt.setParameter( "partnership", partnership_info_collection );
				xslt.setParameter( "parents", parents_info_collection );
				xslt.setParameter( "children", children_info_collection );
			}

			xslt.setParameter( "class_id", "/db/ima/Class/KFZ.xml" );

			Tiny_document output = xslt.transform( input, Tiny_document.class );

			New_action action = new New_action();

			Map<String, Object> param_map = new HashMap<>();
			param_map.put( "note", output.getRootElement() );
			// The action parameters are added after the note, so a "note" key among them would
			// replace the generated one.
			param_map.putAll( (Map) getParameters() );

			action.execute( param_map );

			return true;
		}

	}

	/**
	 * Dispatches cmd_create_email, cmd_merge and cmd_get_deeplinks on behalf of the enclosing
	 * person node.
	 */
	public class PersonHandler extends UI_node_action_base {

		Damage_ui_node  ui_node;
		/**
		 * Counts merge invocations on this instance; only the first one starts a merge.
		 */
		int object_count = 0;

		public PersonHandler( String command, String name ) {
			this( UI_node_context.global_ui_node_context(), command, name);
		}

		public PersonHandler( Damage_ui_node  n, String command, String name ) {
			this( UI_node_context.global_ui_node_context(), command, name );
			ui_node = n;
		}

		public PersonHandler( UI_node_context context, String command, String name ) {
			super(context);
			setName( name );
			setActionCommand( command );
		}

		public PersonHandler( UI_node_context context ) {
			super( context );
		}

		/**
		 * The copy keeps the name and command, and starts with its own merge counter at zero.
		 */
		protected UI_node_action_base create_ui_node_action( UI_node_context context ) {
			Person_ui_node.PersonHandler handler = new Person_ui_node.PersonHandler(context);
			handler.setName(getName());
			handler.setActionCommand(getActionCommand());
			return handler;
		}

        @Override
        public boolean doExecute() throws Throwable  {

			if ("cmd_create_email".equals( getActionCommand() )) {
				create_email();

				return true;
			}

			if ("cmd_merge".equals(getActionCommand() ) ) {
				// The merge works on all processing domain objects at once. A second call on the
				// same instance falls through and returns false.
				if (++object_count == 1) {
					Merge_action.start_merge_docs( getParameters(), Person_ui_node.this.getProcessingDomainObjects(), "person") ;
					return true;
				}
			}

			if ("cmd_get_deeplinks".equals(getActionCommand())) {

				Person_ui_node.this.open_inex_deeplink(getParameters());
				return true;
			}

			// Any other command is reported as not handled.
			return false;
		}

		/**
		 * Creates, stores and opens an outgoing mail that carries the person's access data, then
		 * closes the overlay the request came from. Any failure ends in an error dialog instead of
		 * an exception.
		 */
		private void create_email() {

			try {

				Container owoc = null;
		   	 	// The overlay to close is taken from the parameters first, otherwise from the
		   	 	// ancestors of the source component.
		   	 	Object w = getParameters().get("__window_or_overlay_source__");

		 		if ( w instanceof Swing_overlay_dialog ) {
		 			owoc = ( Container ) w;
		 		} else if (getSource() instanceof Component) {
		 				w =  Swing.window_or_overlay_ancestor((Component)getSource());
		 				if ( w instanceof Swing_overlay_dialog ) {
			 			owoc = ( Container ) w;
		 				}
		 		}

		 		/*
		 		 * 1. create mail document
		 		 * 2. open document
		 		 */
				Map<String, String> parameters;
				parameters = (Map) this.getParameters();
				// The token is written into the mail body as the password.
				String token = parameters.get("token");

		   	 	Managed_fetch_request.ManagedDocumentFetchRequest<?> mdfr = new Managed_fetch_request.ManagedDocumentFetchRequest<>( "Document" );
		    		mdfr.add( new Predicate( "Source", "eq", Person_ui_node.this.domain_object().id().absolute_id() ));

				Managed_configuration mc = Managed_configuration.config_by_path( "evvemex/ima/mail/outgoing/1.1/config.xml" );
				Mail_outgoing mail_doc = (Mail_outgoing) mc.create();
					mail_doc.turn_into( Managed_document.StateType.RICH );
					mail_doc.set("Type", "outgoing");
					mail_doc.set("Subject", "Versicherungszeiger: Zugangsdaten zum Freischalten der App");

					Managed_document document = Person_ui_node.this.domain_object();

					XML_element message = mail_doc.xml_root_element().append_element("Context_Message");
					// "Herr" selects the male salutation; any other value, including an empty one,
					// selects the female form.
					message.appendText((document.get("Anrede", true).equals("Herr")) ? "Sehr geehrter Herr ": "Sehr geehrte Frau ");
						message.appendText(document.get("Name", true)+",");
							message.append_element("br");
							message.appendText("Ihre Versicherungszeiger-App kann mit folgenden Zugangsdaten freigeschaltet werden:");
							message.append_element("br");
							message.appendText("E-Mail: "+document.get("E-Mail", true));
							message.append_element("br");
							message.appendText("Passwort: "+token);
						mail_doc.add_reference( "Receiver_to", Person_ui_node.this.domain_object().get("id", true).toString() );

					// Context_Message exists only while transform runs. It is removed afterwards,
					// before the mail is marked changed, assigned and stored.
					mail_doc.transform( true );
					XML_element remove_context = mail_doc.xpath_elem("/Mail/Context_Message");
					if(remove_context != null)
						remove_context.remove();
					mail_doc.setChanged();
					mail_doc.assign();
				mail_doc.store(File_line.file_line("create_email"));

				Map<String, Object> newnodeparameters;
				newnodeparameters = new HashMap<String, Object> ( parameters );
				// Falls back to the active window; the window entries are added only when the
				// component really is a Window.
				IApplicationWindow main_window = parent_app_window();
				if (main_window == null)
					main_window = Application.getActiveWindow();
				if (main_window != null && main_window.getComponent() instanceof Window) {
					Window window = (Window) main_window.getComponent();
					newnodeparameters.put( "__source__", window );
					newnodeparameters.put( "__window_source__", window );
				}
				// Open_action finds the stored mail by its absolute id and its configuration file.
				newnodeparameters.put("id", mail_doc.id().absolute_id());
				newnodeparameters.put("config", mc.getConfigFileName());

				Open_action open_mail_doc_action = new Open_action();
				// The overlay is closed only if the mail opened and the overlay is still
				// displayable.
				if (open_mail_doc_action.execute( newnodeparameters ) && owoc != null && owoc.isDisplayable()) {
					newnodeparameters = new HashMap<String, Object> ();
					newnodeparameters.put( "__source__", owoc );
					newnodeparameters.put( "__window_or_overlay_source__", owoc );
					Action_dispatcher.getInstance().execute("cmd_close", newnodeparameters, owoc);
				}

			}catch(Throwable t) {
				// The failure is printed and shown in a dialog; it does not reach the caller.
				t.printStackTrace();
				new Message_dialog("Fehler bei Erstellung der E-Mail", "Die E-Mail konnte nicht erstellt werden.", LogUtils.ERROR.intValue()).show();
			}
		}

    }

}
