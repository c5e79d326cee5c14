/*
 * Runs an update on the passed document and then calls transform() on whatever context document
 * remains, if that document is a Managed_document. The path attribute is bound through a connector
 * after the parent's init, and instantiate() makes the element its own content node.
 */
package fad.xml.iil;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;

import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class ModifyElement extends UpdateElement {
    
    /** constructor, called by the node-factory
     */
    public ModifyElement (XML_element xml_element, Mapper mapper, Processor processor) {
        super (xml_element, mapper, processor);
    }

    /** virtual constructor
     */   
    public Object instantiate () {
        setContentNode(node());
        return this;
    }
    
    /** executes the element, transforms the context document afterwards
     *  @return null
     */    
    protected XmlDocument doExecute(InstructionElement taskElement, Object caller, XmlDocument stm_document) {
        // The context document must be set before update runs, because the post-update step reads
        // it back rather than reusing the parameter.
        setContextDocument(stm_document);        

        super.update(taskElement, caller, stm_document);

        XmlDocument mdoc = getContextDocument();
        // Only a Managed_document is transformed; any other document type is left as update
        // produced it.
        if (mdoc instanceof Managed_document) {
            ((Managed_document)mdoc).transform ();
        }        
        return null;
    }
	
	/** connector interface for path attribute
	 */
	private static final Attr_connector pathConnector = new Attr_connector () {
		public void connect (Node node, String key, String val) {
			((UpdateElement) node.object()).setPath (val);	
		}
	};
	
	/** initializes the element
	 */
	public void init () {
		super.init();

		// Registered after super.init(), so this "path" connector is added after any connectors
		// the parent sets up.
		register_connector ("path", pathConnector);            
	}    
}
