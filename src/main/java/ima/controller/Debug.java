package ima.controller;

import java.util.Map;
import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Debug extends IMA_managed_document {

    /**
     * Das zu inspizierende Dokument.
     */
    Optional<Managed_document> documentToInspect;

    @Override
    public Managed_ui_document create_ui_document( 
        Managed_ui_document parent, String name, Map<Object,Object> params) 
        throws Managed_exception 
    {
        DebugUi ui_document = new DebugUi(name, parent, this);

        ui_document.putParameters(params);

        return ui_document;
    }
    
    /**
    * Bei der Änderung der Source muss der Wert von XslChainNumber zurückgesetzt werden  
    * 
    * @param parent_elem
    * @param relative_path
    * @param value
    * @return
    */
    @Override 
    protected Optional<XML_node> set_value(XML_element parent_elem, String relative_path, String value) {
        
        // The Source element is read before the write so the node that was written can be compared
        // against it.
        XML_element source_elem = xpath_elem("/*/Source");
        
        Optional<XML_node> set_value_node = super.set_value(parent_elem,  relative_path, value);
        
        if (set_value_node.isPresent() && set_value_node.get().isSame(source_elem) ) {

            // A different source has a different stylesheet chain, so the chosen chain step is
            // reset. getXslChainNumber then returns -1.
            set_value("/*/XslChainNumber", "");
        }
        
        return set_value_node;
    }

    /**
     * Liefert die aktuelle XPath.
     * 
     * @return 
     */
    public String getXPath() {
        return xpath_val("/*/XPath");
    }

    /**
     * Liefert die aktuelle Stylesheetchain-Nummer oder -1, wenn keine gesetzt ist.
     * 
     * @return 
     */
    public int getXslChainNumber() {
        // A non-numeric value throws NumberFormatException. "3" gives 3, an empty value gives -1.
        String xslChainNumberStr = xpath_val("XslChainNumber");

        return xslChainNumberStr.isEmpty() ? -1 : 
            Integer.valueOf(xslChainNumberStr);
    }

    /**
     * Liefert die Source.
     * 
     * @return 
     */
    public String getSource() {
        return xpath_val("/*/Source");
    }
    
    /**
     * Setzt den Wert am angegebenen XPath.
     * 
     * @param xpath_expr
     * @param value
     * @return
     */
    @Override
    public Optional<XML_node> set_value(String xpath_expr, String value) {
        
        return super.set_value(xpath_expr, value);
    }

    /**
     * Liefert das zu analysierende Dokument. Gibt es das Dokument nicht,
     * wird ein leeres Optional geliefert.
     * 
     * @return 
     */
    public Optional<Managed_document> getDocument() {
        Optional<Managed_document> document = Optional.empty();

        String documentId = xpath_val("/*/Document");

        if (!documentId.isEmpty()) {
            try {
                // A load failure is rethrown unchecked. A transient document gives an empty
                // result, and a loaded one is returned in RICH state.
                Managed_document loaded_document = Managed_document.load(documentId);

                if (!loaded_document.isTransient()) {
                    document = Optional.of(loaded_document.turn_into(StateType.RICH));
                }

            } catch (Managed_exception e) {
                throw new RuntimeException(e);
            }
        }

        return document;
    }
}
