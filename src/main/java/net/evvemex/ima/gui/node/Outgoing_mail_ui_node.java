/*
 * Adds a send action to an outgoing mail's UI node unless its State is already a sent value, and
 * also handles a print command. Sending runs in a background task behind a progress dialog. The
 * task marks the mail as outbox and stores it, creates a follow-up document if the mail has a
 * template and its follow-up is activated, and then sends the mail. A successful send fills result
 * and mails, which on_post_execution reads to close the active view of the window the action came
 * from.
 */
package net.evvemex.ima.gui.node;

import fad.app.IApplicationWindow;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import ima.controller.FollowUp;
import ima.controller.Mail_outgoing;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_document;

import net.evvemex.ima.gui.action.Print_action;

public class Outgoing_mail_ui_node extends IMA_ui_node
{
	public Outgoing_mail_ui_node (Data_model_base.AbstractRecord domain_object)
	{
		super(domain_object);
	}

	public Outgoing_mail_ui_node (Mail_outgoing domain_object)
	{
		super(domain_object);
	}

	@Override
	protected SortedSet<Swing_action> create_actions ()
	{
		SortedSet<Swing_action> actions = super.create_actions();

		// State is read only if it is a String, so a null or non-text state adds no send action.
		if (domain_object().get("State", true) instanceof String) {
			String state = (String)domain_object().get("State", true);

			// Both "send" and "sended" count as already sent; any other state, for example
			// "outbox", still offers sending.
			if (!state.equals("send") && !state.equals("sended")) {
				actions.add(new Mail_outgoing_handler("cmd_send_email","Versenden"));
			}
		}
		return actions;
	}

	@Override
	public Mail_outgoing domain_object ()
	{
		return (Mail_outgoing)super.domain_object();
	}


	// -- aktions Handler

	public class Mail_outgoing_handler extends UI_node_action_base implements Swing_progress_event_listener
	{
		Mail_outgoing_handler (String action_command, String name)
		{
			this(action_command, name, UI_node_context.global_ui_node_context());
		}

		Mail_outgoing_handler (String action_command, String name, UI_node_context context)
		{
			super(context);

			setName(name);
			setActionCommand(action_command);
		}

		/**
		 * These are fields rather than locals because the anonymous task assigns them and Java
		 * lets inner classes change only fields; doExecute and on_post_execution read them after
		 * the task.
		 */
		private final List<Mail_outgoing> mails = new ArrayList<>();
		private boolean result;

		@Override
		public boolean doExecute () throws Throwable
		{
			if (getActionCommand().equals("cmd_send_email")) {
				
				Task_base task = new Task_base() {
					@Override
					protected void asyncExecution () throws Throwable
					{
						Mail_outgoing domainObject = domain_object();

						// E-Mail auf Outbox
						domainObject.set("State","outbox");
						domainObject.store(File_line.file_line("Mail_outgoing"));

						// mit Vorlage versendet, FollowUp anlegen
						if (!Strings.nullToEmpty(domainObject.xpath_text("/Mail/Template")).isEmpty()
								&& domainObject.xpath_bool("/*/FollowUp/Activated")) {

							FollowUp followUp = (FollowUp)Managed_document.create("evvemex/ima/followup/1.2/config.xml");
							followUp.turn_into(Managed_document.StateType.RICH);
							followUp.set_value("/FollowUp/Status", "vorlage");
							followUp.set_value("/FollowUp/Betreff", domainObject.xpath_text("/*/FollowUp/Betreff"));
							followUp.set_value("/FollowUp/Wiedervorlage", domainObject.xpath_text("/*/FollowUp/Faellig"));
							followUp.set_value("/FollowUp/Template", domainObject.xpath_text("/*/FollowUp/Template"));
							// The config's own Comment element is replaced by one that wraps the
							// mail's serialized FollowUp comment.
							followUp.xml_root_element()
								.remove_child(followUp.xpath_node("/FollowUp/Comment"));
							followUp.xml_root_element()
								.append_child("<Comment>"+domainObject.xpath_node("/*/FollowUp/Comment").serialize()+"</Comment>");

							followUp.add_reference("Kunde", domainObject.xpath_text("/*/References/Reference[@relation='Kunde']/@id"));
							// Anhang
							String anhang_schaden = Strings.nullToEmpty(domainObject.xpath_text("/*/References/Reference[@relation='Schaden']/@id"));
							String anhang_vertrag = Strings.nullToEmpty(domainObject.xpath_text("/*/References/Reference[@relation='Vertrag']/@id"));
							String anhang_person = Strings.nullToEmpty(domainObject.xpath_text("/*/References/Reference[@relation='Person']/@id"));
							String anhang_firma = Strings.nullToEmpty(domainObject.xpath_text("/*/References/Reference[@relation='Firma']/@id"));
							// Only one attachment reference is added, by priority Schaden,
							// Vertrag, Person, Firma. For example, a mail with Vertrag and Person
							// ids links only the Vertrag, and a mail with none of them links
							// itself by its absolute id.
							if (!anhang_schaden.isEmpty()) {
								followUp.add_reference("Anhang", anhang_schaden);
							} else if (!anhang_vertrag.isEmpty()) {
								followUp.add_reference("Anhang", anhang_vertrag);
							} else if (!anhang_person.isEmpty()) {
								followUp.add_reference("Anhang", anhang_person);
							} else if (!anhang_firma.isEmpty()) {
								followUp.add_reference("Anhang", anhang_firma);
							} else {
								followUp.add_reference("Anhang", domainObject.id().absolute_id());
							}

							followUp.setChanged();
							followUp.store_async();
						}

						// Mail nur für GUI-Update
						result = domainObject.send(true);
						if (result) {
							mails.add(domainObject);
						}
					}
				};

				task.addProgressListener(this);

				new Progress_dialog(parent_app_window(), new Task[]{task}).showPage();

				return result;
			} else if (getActionCommand().equals("cmd_print")) {
				// Printing always reports success to the caller, unlike sending.
				do_print(getParameters());
			}

			return true;
		}

		@Override
		protected void on_post_execution ()
		{
			if (result && !mails.isEmpty()) {
				// The parameters are copied into a new map before work is handed to the event
				// thread, so the lambda reads this copy.
				final Map<Object,Object> CONTEXT = new HashMap<Object,Object>(getParameters());

				Swing.dispatch_to_edt(() ->
				{
					// The source window is looked up from the "__window_source__" parameter, and
					// the cast fails if that entry holds something other than a Window.
					Window window = (Window)CONTEXT.get("__window_source__");
					IApplicationWindow appWindow = window_manager().getAppWindow(window);
					appWindow.getPage().close(appWindow.getPage().getActiveView());
				});
			}
		}

		@Override
		protected UI_node_action_base create_ui_node_action (UI_node_context context)
		{
			// The per-context copy keeps the same command and name, so it runs the same branch of
			// doExecute.
			return new Mail_outgoing_handler(getActionCommand(), getName(), context);
		}
	}

	// -- internals

	private void do_print (Map<Object,Object> context) throws Throwable
	{
		// The context map passed in is modified in place.
		context.put("__domainObjectTarget__",domain_object());

		Print_action action = new Print_action();

		action.setAsyncExecutionEnabled(false);
		// Print_action's own parameters are merged after the target, so on a clashing key its
		// values win.
		context.putAll(action.getParameters());
		action.execute(context);
	}
}
