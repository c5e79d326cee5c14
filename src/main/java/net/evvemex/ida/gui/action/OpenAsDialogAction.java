package net.evvemex.ida.gui.action;

import java.awt.Component;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_ui_document;

/**
 * Action for opening a document as a dialog window.
 * The command is backed by the Open_action so all document handling is made by its superclass.
 * @see Open_action
 *
 */
public class OpenAsDialogAction extends Open_action
{
    /**
     * Open_action's constructor still runs first, so this action also starts disabled and
     * synchronous.
     */
    public OpenAsDialogAction ()
    {
        setActionCommand ("cmd_open_as_dialog");
    }
    /**
     * Only the display differs; loading and creating the document stay in Open_action.
     */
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
        return (show_document_as_dialog
            (document, level, binding_path, host, caller_component, parameters));
    }
}
