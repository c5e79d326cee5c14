/*
 * A variant of the show command that keeps document selection and para merging but shows the view
 * in its own window instead of a dialog. It does not override show_modal.
 */
package net.evvemex.ida.gui.action;

import java.awt.Component;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_ui_document;

public class Show_as_window_action extends Show_action
{
    public Show_as_window_action ()
    {
        setActionCommand ("cmd_show_as_window");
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
        return (show_document_as_window
            (document, level, binding_path, host, caller_component, parameters));
    }
}
