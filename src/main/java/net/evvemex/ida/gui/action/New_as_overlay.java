/*
 * A variant of the new command that keeps creation unchanged but shows the created document as an
 * overlay on its host through show_document_as_overlay. It also reports itself as modal through
 * show_modal.
 */
package net.evvemex.ida.gui.action;

import java.awt.Component;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_ui_document;

public class New_as_overlay extends New_action
{
    public New_as_overlay ()
    {
        setActionCommand ("cmd_new_as_overlay");
    }
    @Override
    protected boolean
    show_document_edt
    (Managed_ui_document   document,
     String                level,
     String                binding_path,
     Optional<Managed_ui_document>  host,
     Component             caller_component,
     Map<Object, Object>   parameters
    )
    {
        return (show_document_as_overlay
            (document, level, binding_path, host, caller_component, parameters));
    }
    @Override
    protected boolean show_modal () { return (true); }

}
