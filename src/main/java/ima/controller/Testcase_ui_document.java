/*
 * Wraps a UI document for a testcase, only narrowing the model document to Testcase and passing
 * every constructor argument to the base.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import net.evvemex.xml.om.types.Testcase;

public class Testcase_ui_document extends Web_ui_document_base
{

    public Testcase_ui_document(String name, Managed_ui_document ui_document, Managed_document document, IMA_ui_history_mgr history_mgr) throws Managed_exception
    {
        super(name, ui_document, document, history_mgr);
    }

    @Override
    public Testcase model_document()
    {
        // Throws ClassCastException if the wrapped document is not a Testcase.
        return (Testcase) super.model_document();
    }
}
