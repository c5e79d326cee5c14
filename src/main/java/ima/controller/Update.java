/*
 * Update document whose ui documents are Update_ui_document instances, bound to this document and
 * its history manager and given the caller's parameters.
 */
package ima.controller;

import java.util.Map;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Update extends IMA_managed_document
{
    @Override
    public Managed_ui_document create_ui_document( Managed_ui_document parent, String name, Map<Object, Object> parameters )
        throws Managed_exception
    {
        Update_ui_document result = new Update_ui_document( name, parent, this, ima_history_mgr() );
        result.putParameters( parameters );
        return result;
    }   
}
