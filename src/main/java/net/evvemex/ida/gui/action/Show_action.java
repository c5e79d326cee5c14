/*
 * Shows a document as a dialog for the show command. The document is loaded from the document
 * parameter, taken from the host UI document, or created. Optional para elements then replace
 * same-named top-level children of its XML root, and the host is transformed after showing.
 */
package net.evvemex.ida.gui.action;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Show_action extends Managed_abstract_action
{
    public Show_action ()
    {
        super ("cmd_show");
    }
    @Override
    protected boolean
    doExecute ()                throws  Throwable
    {
        String config = (String) getParameter ("config");
        String dialog = (String) getParameter ("dialog");
        String document = (String) getParameter ("document");
        List paras = (List) getParameter ("para");

        Optional<Managed_ui_document>  parent = parent_ui_document ();
        Managed_document parent_doc = parent.isPresent () ? 
            parent.get ().getMNDocument () : null;

        Managed_document doc = (document != null) ? 
            Managed_document.load (document) : parent_doc;
        // A config without a document forces a fresh document under the parent, replacing the host
        // data chosen just above.
        if ((config != null) && (document == null)) doc = create (parent_doc);
        
        Managed_ui_document view;
        if (doc != null && paras != null)
        {
            view = getView (doc, dialog, parent, getParameters ());
            for(Iterator it = paras.iterator(); it.hasNext();)
            {
            	XML_element node =
            		(XML_element) ((XML_element) it.next ()).copy ();
            	// The first root child with the same local name is removed, so each para replaces
            	// it and is appended at the end of the root. The document is flagged changed once
            	// for each para.
            	XML_node n = doc.xpath_node ("/*/" + node.getLocalName ());
                if (n !=  null)
                {
					XML_element nParent = (XML_element) n.parent ();
					nParent.remove_child (n);
				}
				doc.xml_root_element ().append_child (node);
				doc.setChanged ();
			}
        }
        else if (doc != null)
            view = getView (doc, dialog, parent, getParameters ());
        else
        {
            // This branch is reached when no document was found or when create returned null.
            // Create is tried again, and if it yields null the host's data is used.
            doc = create(parent_doc);
            if (doc == null) doc = parent_doc;

            view = getView (doc, dialog, parent, getParameters ());
        }
        show_document (view, null, null, parent);
        if (parent.isPresent ()) 
            parent.get ().transform ();
        return (true);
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
        return (show_document_as_dialog
            (document, level, binding_path, host, caller_component, parameters));
    }
}
