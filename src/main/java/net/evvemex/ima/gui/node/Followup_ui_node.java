/*
 * Provides the UI node for FollowUp documents, adding print, check, uncheck and show-page actions
 * to the base actions. The popup menu is a separate fixed array of four handlers, one of which is
 * delete. FollowupHandler iterates the current context selection. Print prints each selected
 * document, or the enclosing node's document when nothing is selected. Check and uncheck set the
 * Status of each selected document to "erledigt" or "vorlage" through flag_document. The check and
 * uncheck handlers carry "background" = "true" in their parameters.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import ima.controller.FollowUp;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import managed_data.Managed_document;

import net.evvemex.ima.gui.action.Print_action;

public class Followup_ui_node extends IMA_ui_node {

    /**
     * @param record
     */
    public Followup_ui_node(final Data_model_base.AbstractRecord record) {

        super(record);

    }

    /**
     * @param followup
     */
	public Followup_ui_node(final FollowUp followup) {
		super(followup);
	}

	/**
	 * @inheritdoc
	 */
	@Override
	public FollowUp getMNDocument() {
		return (FollowUp) super.getMNDocument();
	}

	/**
	 * @inheritdoc
	 */
	@Override
	public FollowUp domain_object() {
		return (FollowUp) super.domain_object();
	}

	/**
	 * @inheritdoc
	 */
	@Override
	protected SortedSet<Swing_action> create_actions() {
		final SortedSet<Swing_action> actions = super.create_actions();
		actions.add(new FollowupHandler("cmd_check_followup", "Als erledigt markieren"));
		actions.add(new FollowupHandler("cmd_print", "Drucken"));
		actions.add(new FollowupHandler("cmd_uncheck_followup", "Als offen markieren"));
		actions.add(new FollowupHandler("cmd_show_page", "in Übersicht anzeigen"));
		return actions;
	}

	/**
	 * @inheritdoc
	 */
	@Override
	public Swing_action[] getPopupActions() {
		// Each call builds new handlers bound to the global context, so no state such as
		// printed_already carries over between popups.
		return new Swing_action[] {
				new FollowupHandler("cmd_delete", "Löschen"),
				new FollowupHandler("cmd_print", "Drucken"),
				new FollowupHandler("cmd_check_followup", "Als erledigt markieren"),
				new FollowupHandler("cmd_uncheck_followup", "Als offen markieren")
		};
	}
	
	public class FollowupHandler extends UI_node_action_base {

		/**
		 * Set after any selected document is printed; this blocks the fallback print of the
		 * enclosing document in later executions of the same instance.
		 */
		boolean printed_already = false;

		/**
		 * 
		 * @param action_command
		 * @param action_name
		 */
		public FollowupHandler(final String action_command, final String action_name) {
			super(UI_node_context.global_ui_node_context());
			this.setName(action_name);
			this.setActionCommand(action_command);
			// Only the check and uncheck commands are marked to run in the background; print and
			// the others keep their default parameters.
			if ("cmd_check_followup".equals(getActionCommand()))
				getParameters().put("background", "true");
			if ("cmd_uncheck_followup".equals(getActionCommand()))
				getParameters().put("background", "true");
		}

		/**
		 *
		 *
		 * @param ui_node_context
		 * @param action_command
		 * @param action_name
		 */
		public FollowupHandler(
				final UI_node_context ui_node_context,
				final String action_command,
				final String action_name
		)
		{
			super(ui_node_context);
			this.setName(action_name);
			this.setActionCommand(action_command);
			if ("cmd_check_followup".equals(getActionCommand()))
				getParameters().put("background", "true");
			if ("cmd_uncheck_followup".equals(getActionCommand()))
				getParameters().put("background", "true");
		}

		/**
		 *
		 * @inheritdoc
		 */
		@Override
		protected UI_node_action_base create_ui_node_action(UI_node_context ui_node_context) {
			// The copy keeps the command and name, but printed_already starts again at false.
			return new FollowupHandler(ui_node_context, getActionCommand(), getName());
		}

		/**
		 *
		 * @return
		 * @throws Throwable
		 */
		@Override
		public boolean doExecute() throws Throwable {

			// All branches share this one iterator, but only one command can match, so the branch
			// that runs sees the whole selection.
			final Iterator<UI_node> active_nodes = this.ui_node_context().current_node_iterator();

			if ("cmd_print".equals(getActionCommand())) {
				// The enclosing document is printed only when the selection is empty and this
				// handler has not printed before.
				if (!active_nodes.hasNext() && !this.printed_already)
					this.print(Followup_ui_node.this.getMNDocument());
				while (active_nodes.hasNext()) {
					this.print((Managed_document) active_nodes.next().domain_object());
					this.printed_already = true;
				}
			}

			// Unlike print, check and uncheck have no fallback: with an empty selection, nothing
			// is changed.
			if ("cmd_check_followup".equals(getActionCommand()))
				while (active_nodes.hasNext()) {
					((Managed_document) active_nodes.next().domain_object())
							.flag_document("Status", "erledigt", false);
				}

			if ("cmd_uncheck_followup".equals(getActionCommand()))
				while (active_nodes.hasNext()) {
					((Managed_document)active_nodes.next().domain_object())
							.flag_document("Status", "vorlage", false);
				}
				
			return true;
		}

		/**
		 *
		 * @param document
		 */
		private void print(final Managed_document document) throws Throwable {
			// Uses the handler's own parameter map, so the target is replaced for each document,
			// and Print_action's defaults are merged over it before the synchronous print.
			final Map<Object, Object> params = getParameters();
			params.put("__domainObjectTarget__", document);
			final Print_action print = new Print_action();
			print.setAsyncExecutionEnabled(false);
			params.putAll(print.getParameters());
			print.execute(params);
		}
	}
}
