/*
 * Base UI node for the application's domain documents. It builds an insertion-ordered action set
 * that subclasses extend, and adds a "new outgoing e-mail" action when at most one node is being
 * processed. That action is enabled only for Person, Company, Contract and Damage documents,
 * through is_valid_popup_action. When it runs, LocalDocumentHandler calls create_outgoing on each
 * node in the context. create_outgoing builds a Mail_outgoing whose references depend on the
 * entity type and opens it with Open_action.
 */
package net.evvemex.ima.gui.node;

import fad.collection.Insertion_order_set;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.Managed_document_ui_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import ima.controller.Mail_outgoing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;

/**
 * Base UI node class for the domain objects of this application.
 */
public class IMA_ui_node extends Managed_document_ui_node {
	private static final String ACTION_NEW_OUTGOING = "cmd_new_outgoing";

	/**
	 * @param domain_object
	 */
	public IMA_ui_node(final Managed_document domain_object) {
		super(domain_object);
	}

	/**
	 * @param record
	 */
	public IMA_ui_node(final Data_model.Record record) {
		super(record);
	}

	/**
	 *
	 *
	 * @param record
	 */
	public IMA_ui_node(final Data_model_base.AbstractRecord record) {
		super(record);
	}

	/** @inheritdoc */
	@Override
	protected SortedSet<Swing_action> create_actions() {
		// An insertion-ordered set keeps the actions in the order they are added, so subclasses
		// that add actions later see them listed after these.
		SortedSet<Swing_action> actions = new Insertion_order_set<Swing_action>();

		// A node without a domain object gets no actions at all, not even the inherited ones.
		if (domain_object() == null) {
			return actions;
		}
		actions.addAll(super.create_actions());

		// A null processing list counts like a single node; two or more processing nodes hide the
		// e-mail action.
		if (getProcessingNodes() == null || getProcessingNodes().size() == 1) {
			actions.add(new IMA_ui_node.LocalDocumentHandler(ACTION_NEW_OUTGOING));
		}
		return actions;
	}

	@Override
	protected boolean is_valid_popup_action(final Swing_action_base action) {
		if (action.getActionCommand().equals(ACTION_NEW_OUTGOING)) {
			final List<String> types = new ArrayList<>();
			types.add("Person");
			types.add("Company");
			types.add("Contract");
			types.add("Damage");
			// For example, entity name "Damage" enables the action, while "FollowUp" disables it.
			if (types.contains(domain_object().entityName())) return true;
			return false;
		}
		return super.is_valid_popup_action(action);
	}

	@Override
	public Optional<Swing_action> action(String s) {
		return super.action(s);
	}

	public class LocalDocumentHandler extends IDADocumentHandler {

		public LocalDocumentHandler(final String action_command) {
			this(action_command, UI_node_context.global_ui_node_context());
		}

		public LocalDocumentHandler(
				final String action_command,
				final UI_node_context ui_node_context
		)
		{
			super(action_command, ui_node_context);
			setActionCommand(action_command);
			switch (action_command) {
				case ACTION_NEW_OUTGOING: {
					setName("E-Mail versenden");
					break;
				}
			}
		}

		@Override
		public boolean isEnabled() {
			// Enabled state follows popup validity, so the e-mail action is disabled for
			// unsupported entity types.
			return IMA_ui_node.this.is_valid_popup_action(this);
		}

		@Override
		public boolean doExecute() throws Throwable {
			// Walks every node of the context and casts each to IMA_ui_node; another node type
			// throws ClassCastException.
			final Iterator<?> active_nodes = ui_node_context().iterator();

			while (active_nodes.hasNext()) {
				final IMA_ui_node entry = (IMA_ui_node)active_nodes.next();

				if(getActionCommand().equals(ACTION_NEW_OUTGOING)) {
					entry.create_outgoing(getParameters());
				}
				// Each entry is then passed to the inherited execute, whatever the command.
				execute(entry);
			}

			return true;
		}

		@Override
		protected UI_node_action_base create_ui_node_action(final UI_node_context ui_node_context) {
			// The copy keeps only the command; the constructor sets the name again from it.
			return new LocalDocumentHandler(getActionCommand(), ui_node_context);
		}
	}

	/** Creates an outgoing e-mail referencing this domain object and opens it.
	 *
	 * @return
	 */
	protected boolean create_outgoing(final Map<Object, Object> parameters) throws Throwable {
		final String entityName = domain_object().entityName();

		final Mail_outgoing outgoing = (Mail_outgoing)
				Managed_document.create("evvemex/ima/mail/outgoing/1.1/config.xml");
		outgoing.turn_into(Managed_document.StateType.RICH);

		// Entity names outside the four cases add no references, but the mail is still opened.
		switch(entityName) {
			case "Person":
				outgoing.add_reference("Person", domain_object().id().absolute_id());
				outgoing.add_reference("Kunde", domain_object().id().absolute_id());
				break;
			case "Company":
				outgoing.add_reference("Firma", domain_object().id().absolute_id());
				outgoing.add_reference("Kunde", domain_object().id().absolute_id());
				break;
			case "Contract":
				// The contract's "Kunde" id is used for both Person and Kunde, and "Anbieter" is
				// copied when present.
				outgoing.add_reference("Vertrag", domain_object().id().absolute_id());
				// A missing xpath result adds no reference. The customer id
				// serves as both Person and Kunde.
				add_reference_if_present(outgoing, "Person",
						domain_object().xpath_text("/*/References/Reference[@relation='Kunde']/@id"));
				add_reference_if_present(outgoing, "Kunde",
						domain_object().xpath_text("/*/References/Reference[@relation='Kunde']/@id"));
				add_reference_if_present(outgoing, "Anbieter",
						domain_object().xpath_text("/*/References/Reference[@relation='Anbieter']/@id"));
				break;
			case "Damage":
				// The customer id is read once and used for both the Person and Kunde references.
				final String customer_id =
						domain_object().xpath_text("/*/References/Reference[@relation='Kunde']/@id");
				outgoing.add_reference("Schaden", domain_object().id().absolute_id());
				add_reference_if_present(outgoing, "Person", customer_id);
				add_reference_if_present(outgoing, "Kunde", customer_id);
				add_reference_if_present(outgoing, "Vertrag",
						domain_object().xpath_text("/*/References/Reference[@relation='Vertrag']/@id"));
				break;
		}

		final Open_action open_action = new Open_action();
		open_action.putParameters(parameters);
		// Open_action gets this object's id as context, alongside the new mail's id and config
		// file name.
		open_action.putParameter("context", domain_object().id().absolute_id());
		open_action.putParameter("id", outgoing.id().absolute_id());
		open_action.putParameter("config", outgoing.configuration().getConfigFileName());
		open_action.execute();

		return true;
	}

	/**
	 * A null id, such as from an xpath with no match, adds no reference.
	 */
	private static void add_reference_if_present(final Mail_outgoing outgoing, final String relation, final String id) {
		if (id != null) {
			outgoing.add_reference(relation, id);
		}
	}
}
