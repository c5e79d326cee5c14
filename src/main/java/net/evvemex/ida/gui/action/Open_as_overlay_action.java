/*
 * A variant of the open command that keeps all loading and view building but shows the result as
 * an overlay on its host through show_document_as_overlay. It reports itself as modal.
 */
package net.evvemex.ida.gui.action;

import java.awt.Component;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_ui_document;

public class Open_as_overlay_action extends Open_action
{
    public Open_as_overlay_action ()
    {
        setActionCommand ("cmd_open_as_overlay");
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
