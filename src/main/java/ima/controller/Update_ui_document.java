package ima.controller;

import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Update_ui_document extends IMA_ui_document
{
    /**
     * Creates an ui document.
     *
     * @param id The id.
     * @param initial_mode     The initial ui mode.
     * @param model_document   The model document.
     * @param update_ui_document_mgr   The ui document manager the new ui should refer to.
     */
    public Update_ui_document( String id, Managed_ui_document initial_mode,
                                 Managed_document model_document, IMA_ui_history_mgr update_ui_document_mgr )
        throws Managed_exception
    {
        super( id, initial_mode, model_document, update_ui_document_mgr );
    }
}
