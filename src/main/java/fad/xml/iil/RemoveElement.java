/*
 * Deletes XML content from a managed document: either every node matched by the path attribute, or
 * the whole document when no path is given. The target is the loaded document named by the id
 * attribute, or otherwise the passed document when it is a Managed_document.
 */
package fad.xml.iil;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;
import fad.xml.dom.Node;

import java.util.List;

import managed_data.File_line;
import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class RemoveElement extends InstructionElement {

    /** constructor, called by the node-factory
     */
    public RemoveElement (XmlDocument template, Mapper mapper, Processor processor) {
        super (template, mapper, processor);
    }	

    /** virtual constructor, returns this
     */   
    public Object instantiate () {        
        return this;
    }
    
    public void setContentNode (Node contentNode) {
    	// content node is not used
    }
    
    /** updates the xml document
     */
    protected XmlDocument doExecute (InstructionElement taskElement, Object caller, XmlDocument stm_document) {
        try {
            // load document by id, if given
            String id = attr_val ("id");
            String path = attr_val ("path");                    
            
            Managed_document mdoc = (stm_document instanceof Managed_document) ? (Managed_document)stm_document : null;
            // A non-empty id replaces the passed document with the loaded one, so id takes
            // precedence over the execution document.
            if (id.length() > 0) {
                mdoc = Managed_document.load(id);
            }
         
            // remove by path
            if (path.length() > 0) {

                // Each xpath match is detached from its own parent, so matches at different depths
                // are handled in a single pass.
                List list = mdoc.xpath(path);
                for (int i = 0; i < list.size(); i++) {
                    XML_element elt = (XML_element)list.get(i);
                    XML_element p = (XML_element)elt.parent();
                    p.remove_child(elt);
                }
                
            // remove complete document
            } else {
                // With no path, the document itself is removed, not just its content.
                mdoc.remove(File_line.file_line("RemoveElement"));
            }
        } catch (Exception x) {Assert.debug(x);}
            
        // Always returns null; any exception in the steps above goes to Assert.debug instead of
        // reaching the caller.
        return null;
    }
	
	/** initializes the element
	 */
	public void init () {
		super.init();
	}        
}
