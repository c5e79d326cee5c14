/*
 * Creates a new document for the new command, builds a view for it and shows it, optionally tied
 * to a parent document. The parent comes from the parent parameter or the host UI document. The
 * created document is kept in a field so callers can read it through child_document after
 * execution.
 */
package net.evvemex.ida.gui.action;

import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;


public class New_action extends Create_action
{
    public final static String ACTION_COMMAND = "cmd_new";
    /**
     * Set on each run of doExecute and null before the first one.
     */
    private Managed_document child;
    
    public New_action ()
    {
        super (ACTION_COMMAND);
        
        setAsyncExecutionEnabled (false);
        getFace ().setProgressText ("Anlegen ...");
    }
    public Managed_document
    child_document ()
    {
        return (this.child);
    }
    @Override
    protected boolean
    doExecute () throws Throwable
    {
        String level;
        String dialog;
        Optional<Managed_ui_document> parent;
        Managed_document doc_parent;
        String parent_id;
        Managed_ui_document view;
        
        setProgressDescription ("Neuer Datensatz wird angelegt.");
        setProgressText ("Anlegen ...");
        fireProgressStarted (-1, -1);
        
        level = (String) getParameter ("level");        
        dialog = (String) getParameter ("dialog");
        
        parent = parent_ui_document ();
        doc_parent = parent
                .map (Managed_ui_document::getMNDocument)
                .orElse (null);
        
        parent_id = (String) getParameter ("parent");
        
        // A parent parameter takes precedence: that document is loaded by id. Otherwise the host
        // UI document's data, which may be null, is passed to create.
        child = create ((parent_id != null) ? Managed_document.load (parent_id) : doc_parent);

        view = (dialog != null) ? getView (child, dialog, parent, getParameters ()) :
                                  getView (child, parent, getParameters ());
        
        // Marking and the reference below use only the host UI parent, so a parent parameter alone
        // triggers neither.
        if (doc_parent != null)
        {
            mark_incomplete (child, doc_parent);
        }
        show_document (view, level, null, parent);
        
        String relation_to_parent = (String) getParameters ().get ("relation_to_parent");
        if (doc_parent != null && relation_to_parent != null)
            doc_parent.add_reference (relation_to_parent, child.id ().absolute_id ());
        
        fireProgressEnded ();
        
        return (true);
    }
}
