/*
 * Works like Choose_action under its own action command, but reports itself as modal and shows the
 * choose document through show_document_as_overlay instead of in a separate IDADialog.
 */
package net.evvemex.ida.gui.action;

import java.awt.Component;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_ui_document;

public class Choose_as_overlay_action extends Choose_action
{
	public Choose_as_overlay_action()
	{ setActionCommand ("cmd_choose_as_overlay"); }

	@Override
	protected boolean show_modal()
	{ return true; }

	@Override
	protected boolean show_document_edt (Managed_ui_document doc, String level,
			String binding_path, Optional<Managed_ui_document> parent_ui, Component source,
			Map<Object, Object> params)
	{ return show_document_as_overlay (doc, level, binding_path, parent_ui, source, params); }
}
