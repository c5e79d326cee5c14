package ima.controller;

import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import net.evvemex.xml.om.types.Testresult;

public class Testresult_ui_document extends Web_ui_document_base
{
    /**
     * Creates an ui document.
     *
     * @param id The id.
     * @param initial_mode     The initial ui mode.
     * @param model_document   The model document.
     * @param Testresult_ui_document_mgr   The ui document manager the new ui should refer to.
     */
    public Testresult_ui_document( String id, Managed_ui_document initial_mode,
                                 Managed_document model_document, IMA_ui_history_mgr Testresult_ui_document_mgr )
        throws Managed_exception
    {
        super( id, initial_mode, model_document, Testresult_ui_document_mgr );
    }

    @Override
    public Testresult model_document()
    {
        return (Testresult) super.model_document();
    }
}
