/*
 * Creates a child for the parent UI's document, or with null when there is none, marks it changed
 * and stores it. When the controller_table parameter holds a Swing_table, the new child's record
 * becomes the only selected row. Subclasses such as Add_reference_action pass their own action
 * command.
 */
package net.evvemex.ida.gui.action;

import fad.swingXt.Swing_table;
import fad.swingXt.filter.Selection_handler;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;

@Deprecated
public class Create_action extends Managed_abstract_action
{
	public static final String ACTION_COMMAND = "cmd_create";
	public static final String CONTAINER_ID = "container";
	public static final Object CONTROLLER_TABLE_PARAM = "controller_table";

	public Create_action()
	{ this (ACTION_COMMAND); }

	public Create_action (String name)
	{ super (name); }

	@Override
	protected boolean doExecute() throws Throwable
	{
		Optional<Managed_ui_document> pui = parent_ui_document();
		Managed_document child_doc = create (pui.isPresent() ? pui.get().getMNDocument() : null);

		child_doc.setChanged(true);
		child_doc.store(File_line.file_line("create_action_store"));

		Object ct = getParameter (CONTROLLER_TABLE_PARAM);
		if (ct instanceof Swing_table)
		{
			// Finds the new child's row through its record in the table's data model; this works
			// only once the store has made that record visible there.
			int row = ((Swing_table) ct).data_model().getRecord (child_doc.id()).getIndex();
			Selection_handler sh = ((Swing_table) ct).selection_handler();

			// Clears the old selection, points lead and anchor at the new row and selects it
			// alone. Model indices are used, so no view conversion is needed.
			sh.clear_model_selection();

			sh.getModelSelection().setLeadSelectionIndex (row);
			sh.getModelSelection().setAnchorSelectionIndex (row);

			sh.getModelSelection().addSelectionInterval (row, row);
		}

		return true;
	}
}
