/*
 * Adds a reference from a parent document to a child document under a named relation, taking
 * relation, id and an optional parent id from the action parameters. Runs synchronously.
 */
package net.evvemex.ida.gui.action;

import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_ui_document;

public class Add_reference_action extends Create_action
{
	public static final String ACTION_COMMAND = "cmd_add_reference";

	private Managed_document child;

	public Add_reference_action()
	{
		super (ACTION_COMMAND);

		setAsyncExecutionEnabled (false);

		// description is currently unknown, set when executing concrete action
		getFace().setProgressText ("Referenz hinzufügen ...");
	}

	public Managed_document child_document()
	{ return child; }

	@Override
	protected boolean doExecute() throws Throwable
	{
		setProgressDescription("Referenz wird hinzugefügt.");
		setProgressText ("Anlegen ...");
		fireProgressStarted (-1, -1);

		Optional<Managed_ui_document> pui = parent_ui_document();
		Managed_document parent = null;
		String relation = (String)getParameters().get("relation");
		Managed_document_id child_id = (Managed_document_id)getParameters().get("id");
		String parent_id = (String)getParameters().get("parent");
		// An explicit parent id wins over the document of the parent UI; with neither, parent
		// stays null.
		if (parent_id != null) {
			parent = Managed_document.load(parent_id);
		} else if (pui.isPresent()) {
			parent = pui.get().getMNDocument();
		}
		// When parent, relation or child id is missing, progress is ended and the action still
		// returns true, without changing anything.
		if (parent == null || relation == null || child_id == null) {
			fireProgressEnded();
			return true;
		}
		// The reference stores the child's absolute id, not the Managed_document_id object.
		parent.add_reference(relation, child_id.absolute_id());
		return true;
	}
}
