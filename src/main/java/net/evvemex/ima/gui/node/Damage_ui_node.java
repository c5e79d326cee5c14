/*
 * Provides the UI node for Damage documents, adding merge, print, an open/finished status toggle
 * and e-mail sending to the base node's actions. DamageHandler dispatches on its action command.
 * The e-mail command always goes to the enclosing node's create_email. Print and status commands
 * run once for each node in the context selection, or on the handler's own ui_node when nothing is
 * selected. Printing runs Print_action synchronously with the node's domain object as target.
 * create_email relies on that: it fetches the printed snapshot right afterwards, attaches it to a
 * new outgoing mail addressed to the contract's "Anbieter", and opens that mail.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.util.LogUtils;

import ima.controller.Damage;
import ima.controller.Mail_outgoing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_fetch_request;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.xml.om.types.Archive_document;

public class Damage_ui_node extends	IMA_ui_node {

	/**
	 *
	 * @param record
	 */
	public Damage_ui_node(final Data_model_base.AbstractRecord record) {
		super(record);
	}

	public Damage_ui_node(final Damage damage) {
		super(damage);
	}

	@Override
	public Damage getMNDocument() {
		return (Damage) super.getMNDocument();
	}

	@Override
	protected SortedSet<Swing_action> create_actions() {
		final SortedSet<Swing_action> actions = super.create_actions();
		final Swing_action open_close;
		// The toggle is chosen once, when the actions are built. If Status is "erledigt", only
		// cmd_flag_open is offered; otherwise only cmd_flag_finished is.
		if(this.is_finished()) {
			open_close = new DamageHandler("cmd_flag_open", "Als offen markieren");
		} else {
			open_close = new DamageHandler("cmd_flag_finished", "Als erledigt markieren");
		}

		final Swing_action create_email = new DamageHandler("cmd_create_email", "Versenden");
		// Merge uses the plain ActionHandler rather than DamageHandler, so it works on the
		// processing domain objects instead of iterating the context selection.
		actions.add(new ActionHandler("cmd_merge"));
		actions.add(new DamageHandler("cmd_print", "Drucken"));
		actions.add(open_close);
		actions.add(create_email);

		return actions;
	}

	@Override
	public Damage domain_object() {
		return (Damage) super.domain_object();
	}

	protected boolean is_finished() {
		try {
			// Any exception while reading Status, such as a non-String value failing the cast, is
			// logged through Assert.debug, and the damage then counts as not finished.
			return "erledigt".equals((String) getMNDocument().get("Status"));
		} catch (final Exception e) {
			Assert.debug(e);
		}
		return false;
	}

	/**
	 * Only the exact string "erledigt" flags the damage as finished; every other value, including
	 * "offen", flags it as open. The work is done on the passed node's domain object, not on this
	 * node's. Returns false when the cast or flag call throws.
	 */
	private boolean state(final String state, UI_node ui_node) {
		try {
			final Damage damage = (Damage) ui_node.domain_object();
			if ("erledigt".equals(state)) {
				damage.flag_as_finished();
			} else {
				damage.flag_as_open();
			}
			return true;
		} catch (final Exception e) {
			Assert.debug(e);
		}
		return false;
	}

	/**
	 * Mutates the caller's map: the target is put first, then Print_action's own parameters are
	 * merged over it, so any equal keys from the print action win. Async execution is off so the
	 * print has finished by the time this returns.
	 */
	private boolean doPrint(final Map<Object, Object> params) throws Throwable {
		params.put("__domainObjectTarget__", domain_object());
		final Print_action print = new Print_action();
		print.setAsyncExecutionEnabled(false);
		params.putAll(print.getParameters());
		print.execute(params);
		return true;
	}

	private class ActionHandler extends Swing_action implements Swing_progress_event_listener {
		/**
		 * Counts executions per handler instance; once past 1, later executions of the same
		 * instance return false without merging again.
		 */
		int object_count = 0;
		public ActionHandler(final String command) {
			setActionCommand(command);
			if ("cmd_merge".equals(command)) {
				setName("Schäden zusammenführen");
			}
		}

		/**
		 * @inheritdoc
		 */
		@Override
		protected boolean doExecute() throws Throwable {
			// Any command other than cmd_merge is rejected with false.
			if (!"cmd_merge".equals(getActionCommand())) return false;

			// the merge is started only once, on the first execution
			if (++object_count == 1)
				Merge_action.start_merge_docs(getParameters(),
						getProcessingDomainObjects(), "damage");
			else return false;
			return true;
		};
	}

	@Override
	protected boolean is_valid_popup_action(final Swing_action_base action) {
		if("cmd_merge".equals(action.getActionCommand())) {
			// Merge appears in the popup only when merge_damages_enabled accepts the current
			// processing nodes.
			return merge_damages_enabled();
		}
		if ("cmd_create_email".equals(action.getActionCommand())) {
			// The e-mail action never appears in the popup, even though create_actions still adds
			// it.
			return false;
		}
		return super.is_valid_popup_action(action);
	}

	public class DamageHandler extends UI_node_action_base {
		/**
		 * Fallback target used when the context selection is empty. It stays null for handlers
		 * built with only a context, unless create_ui_node_action copies it in.
		 */
		Damage_ui_node ui_node;
		/**
		 *
		 *
		 * @param cmd
		 * @param name
		 */
		public DamageHandler(final String cmd, final String name) {
			// This constructor uses the enclosing node as ui_node. The node is otherwise taken
			// from the context selection when the action runs.
			this(Damage_ui_node.this, cmd, name);
		}
		
		/**
		 *
		 *
		 * @param node
		 * @param cmd
		 * @param name
		 */
		public DamageHandler(
				final Damage_ui_node node,
				final String cmd,
				final String name
		) {
			// The handler is bound to the global node context, and the given node is kept as the
			// fallback target.
			this(UI_node_context.global_ui_node_context(), cmd, name);
			this.ui_node = node;
		}
		
		/**
		 *
		 *
		 * @param ui_node_context
		 * @param cmd
		 * @param name
		 */
		public DamageHandler(
				final UI_node_context ui_node_context,
				final String cmd,
				final String name
		)
		{
			super(ui_node_context);
			setName(name);
			setActionCommand(cmd);
		}

		/**
		 *
		 *
		 * @param ui_node_context
		 */
		public DamageHandler(final UI_node_context ui_node_context) {
			// Name, command and ui_node are left unset here; create_ui_node_action fills them in
			// after calling this constructor.
			super(ui_node_context);
		}

		/**
		 *
		 *
		 * @param ui_node_context
		 * @return
		 */
		@Override
		protected UI_node_action_base create_ui_node_action(final UI_node_context ui_node_context) {
			// The copy keeps the name, command and ui_node.
			final DamageHandler action =
					new Damage_ui_node.DamageHandler(ui_node_context);
			action.ui_node = ui_node;
			action.setName(getName());
			action.setActionCommand(getActionCommand());
			return action;
		}
		
		/**
		 * 
		 * @return
		 * @throws Throwable
		 */
		@Override
		public boolean doExecute() throws Throwable {
			// Sending e-mail ignores the selection and always works on the enclosing node with
			// this action's parameters.
			if ("cmd_create_email".equals(getActionCommand())) {
				return Damage_ui_node.this.create_email(getParameters());
			}
			
			final Iterator<UI_node> active_nodes =ui_node_context().current_node_iterator();
			// With an empty selection, the single subaction runs on the stored ui_node.
			if (! active_nodes.hasNext()) {
				execute_subaction(ui_node);
				return true;
			}

			while (active_nodes.hasNext()) {
				final UI_node some_ui_node = active_nodes.next();
				// Every selected node is cast to Damage_ui_node, so a selection holding another
				// node type throws ClassCastException.
				execute_subaction((Damage_ui_node) some_ui_node);
			}
			return true;
		}

		/**
		 * 
		 * @param ui_node
		 * @return
		 * @throws Throwable
		 */
		private boolean execute_subaction(Damage_ui_node ui_node) throws Throwable {
			// Printing calls the given node's own doPrint, so its own domain object becomes the
			// target. The status commands go through the enclosing node's state method, which acts
			// on the node passed in.
			if ("cmd_print".equals(getActionCommand()))
				return ui_node.doPrint(getParameters());

			if ("cmd_flag_open".equals(getActionCommand()))
				return Damage_ui_node.this.state("offen", ui_node);

			if ("cmd_flag_finished".equals(getActionCommand()))
				return Damage_ui_node.this.state("erledigt", ui_node);

			// Unrecognised commands do nothing and still report success.
			return true;
		}
	}

	/** Creates an outgoing e-mail for this damage, optionally attaching a printed snapshot, and opens it.
	 *
	 * @return
	 */
	private boolean create_email(final Map<Object, Object> parameters) {
		try {
			final Object print_value = parameters.get("print");
			// Printing is the default. It is skipped only when "print" is present and its string
			// form is not "true"; for example, Boolean.FALSE gives "false", so no snapshot is
			// made.
			final boolean print = print_value == null || print_value.toString().equals("true");
			Archive_document snapshot = null;
			if (print) {
				// This goes into the same map that doPrint receives, so the print action sees
				// print_open as false.
				parameters.put("print_open", false);
				doPrint(parameters);
				// The context is set only after printing, so it reaches the mail transformation
				// and Open_action but not the print.
				parameters.put("context", domain_object().xpath_val("/*/@id"));
				Managed_fetch_request fetch = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Document");
				fetch.add(new Predicate("Source", "eq", domain_object().id().absolute_id()));
				// Takes the first Document whose Source equals this damage's id. If none is found,
				// get(0) throws and the error dialog is shown.
				snapshot = (Archive_document) fetch.execute().get(0);
			}
		
			final Managed_configuration email_config =
					Managed_configuration.config_by_path("evvemex/ima/mail/outgoing/1.1/config.xml");
			final Mail_outgoing outgoing = (Mail_outgoing) email_config.create();
			outgoing.turn_into(Managed_document.StateType.RICH);
			outgoing.set("Type", "outgoing");
			// An absent or empty Nummer gives the subject "Schadenmeldung". For example, Nummer
			// "4711" gives "Schadennummer 4711".
			outgoing.set("Subject", Strings.nullToEmpty(
					(String) domain_object().get("Nummer")).isEmpty() ? "Schadenmeldung" :
						"Schadennummer " + domain_object().get("Nummer"));

			if (snapshot != null) {
				outgoing.add_reference("Attachment", snapshot.id().absolute_id());
			}

			// Set receiver
			final Managed_document contract = domain_object().getRelational("Vertrag").get(0);
			Managed_document document = Managed_document.load(
					contract.get("id", true).toString());

			final Managed_document receiver = document.getRelational("Anbieter").get(0);
			outgoing.add_reference("Receiver_to", receiver.get("id", true).toString());
			// The mail is transformed with the same parameters, then marked changed, assigned and
			// stored before it is opened, so Open_action can load it by id.
			outgoing.transform(true, parameters);
			outgoing.setChanged();
			outgoing.assign();
			outgoing.store(File_line.file_line("create_email"));

			final Open_action open_action = new Open_action();
			open_action.putParameters(parameters);
			open_action.putParameter("id", outgoing.id().absolute_id());
			open_action.putParameter("config", email_config.getConfigFileName());
			open_action.execute();
		} catch (final Throwable e) {
			// Every failure ends here: the stack trace is printed and a dialog is shown. The
			// method returns true in either case.
			e.printStackTrace();
			new Message_dialog("Fehler bei Erstellung der E-Mail",
					"Die E-Mail konnte nicht erstellt werden.\nAlternativ können Sie den Schaden drucken und in einer E-Mail als Anhang wählen.",
					LogUtils.ERROR.intValue()).show();
		}
		return true;
	}

	@Override
	protected List<Damage_ui_node> getProcessingNodes() {
		// Unchecked cast: the base list is assumed to contain only Damage_ui_node entries.
		return (List<Damage_ui_node>) super.getProcessingNodes();
	}

	private boolean merge_damages_enabled() {
		// Example: with three nodes, two whose Kunde is a one-element list [A] and one without a
		// Kunde list, the list holds two damages, their references are one distinct value, and the
		// size is within 2–5, so merge is enabled. Damages without exactly one non-null customer
		// are left out of the comparison but still count toward the size.
		final List<Damage_ui_node> nodes = getProcessingNodes();

		final List<Damage> list = new ArrayList<>();
		nodes.forEach(node -> {
			final Damage dmg = node.domain_object();
			final Object customer_ref = dmg.get("Kunde");
			if (customer_ref instanceof List &&
					((List<Object>) customer_ref).size() == 1 && ((List<Object>) customer_ref).get(0) != null)
				list.add(dmg);
		});
		
	    return nodes.size() >= 2 &&
	    		nodes.size() <= 5 &&
	    		list.stream().map(d -> d.references("Kunde")).distinct().count() <= 1;
	}
}
