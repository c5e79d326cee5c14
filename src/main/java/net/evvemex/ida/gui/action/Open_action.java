/*
 * Opens a document by id for the open command. It reuses an already loaded document or creates one
 * in the default persistent store, raises it to the rich state, records a file line on the parent
 * and shows a view of it. The configuration comes from the config parameter or, when that is
 * empty, from the id.
 */
package net.evvemex.ida.gui.action;

import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store;


public class  Open_action           extends Managed_abstract_action
{
    /**
     * Overwritten on each doExecute from the level and binding_path parameters and visible to the
     * rest of the package.
     */
    String      level;
    String      bindingPath;

    public Open_action ()
    {
        super ("cmd_open");

        // Starts disabled, so it does not run until something enables it.
        setEnabled (false);
        setAsyncExecutionEnabled (false);
        getFace ().setProgressText ("Öffnen ...");
    }

    @Override
    protected boolean
    doExecute ()               throws  Throwable
    {
        // Local class used to look up the name of this method for the file line
        class Method_anchor {}

        String configStr = Strings.nullToEmpty (getParameter ("config"));
        Managed_configuration cfg = configStr.isEmpty ()
                ? null
                : Managed_configuration.load (configStr);

        String idStr = Strings.nullToEmpty (getParameter ("id"));
        Managed_document_id id = new Managed_document_id (idStr.toString ());

        if (cfg == null) cfg = id.configuration ();
                   
        Persistent_store ps = Managed_context.getDefaultContext ().getDefaultPersistentStore ();
        Managed_document doc = Managed_document.existingDocument (id);
        
        // When no document is known for this id, one is made through the store if a configuration
        // exists, or else directly from the id. Either way it gets the id and the default context.
        if (doc == null)
        {
            doc = (cfg != null) ? ps.create (cfg, null) : new Managed_document (id);
            doc.id (id);
            doc.assign (Managed_context.getDefaultContext ());            
            
            if (cfg != null)
                doc.configuration (cfg);
        }
        doc.turn_into (Managed_document.StateType.RICH);

        String dialog = (String) getParameter ("dialog");
        level = (String) getParameter ("level");
        bindingPath = (String) getParameter ("binding_path");

        Optional<Managed_ui_document> parentDoc = parent_ui_document ();
        
        if (parentDoc.isPresent ())
            parentDoc.get ().getMNDocument ().store
              (File_line.file_line ("Benutzeraktion", Method_anchor.class.getEnclosingMethod ().getName (), 74));

        SystemUtil.logger.info
            (String.format ("IDAOpenAction.doExecute() : idStr==%s", id));
            
        if (parentDoc.isPresent ())
        {
            Managed_document parent = parentDoc.get ().getMNDocument ();
            mark_incomplete (doc, parent);
        }
        String description = doc.description ();
        setProgressDescription (Strings.join ('"', description, '"', " öffnen"));
        
        Managed_ui_document viewDoc = getView (doc, dialog, parentDoc, getParameters ());
        
        // Here progress ends before the view is shown, whereas New_action ends it after showing.
        fireProgressEnded ();
        show_document (viewDoc, level, bindingPath, parentDoc);
        
        return (true);
    }
}
