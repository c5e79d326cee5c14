/*
 * Prepares the parameters the debug view's stylesheets render: which document to inspect, which
 * stage of its transformation chain to show, an optional XPath result, and the names of the
 * stylesheets in the chain. The Debug model document supplies the target id, source, stage number
 * and XPath. The view's default chain runs the configured template and then the document inspector
 * stylesheet.
 */
package ima.controller;

import fad.lang.Entities;
import fad.util.Assert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.MnDocumentDebugInfo;
import managed_data.Transformation_scope;
import managed_data.Xsl_transformation_chain_element;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class DebugUi extends Managed_ui_document {

    public DebugUi(String name, Managed_ui_document parent, Managed_document model)
        throws Managed_exception
    {
        super(name, parent, model);
    }

    /**
     * Stellt die Parameter für die Transformation bereit. In den Parametern 
     * enthalten sind der XML_Element-Knoten, der analysiert werden soll, die
     * ID des übergeordneten Dokuments sowie die Namen der Stylesheet-Kette.
     * 
     * @param chain
     * @param document
     * @param params
     * 
     * @return 
     */
    @Override
    public boolean on_pre_transform(Managed_transformation_chain chain, 
        Abstract_document document, Map<Object,Object> params, boolean isDoSearchAndCreateIndex) 
    {
        // Runs the base step first, discarding its result; this override returns true in every
        // case, including when an IOException cut the setup short.
        super.on_pre_transform(chain, document, params, isDoSearchAndCreateIndex);
        
        try {
            Debug debug = (Debug)model_document();
            
            // Ein im Debug-Dokument angegebenes Dokument hat Vorrang vor
            // dem übergeordneten Dokument.

            Optional<Abstract_document> parent_document = 
                Optional.of(getParent());
            
            Optional<Managed_document> documentToInspect = debug.getDocument();
            
            // The comparison is by reference, so an inspected document that is the parent's own
            // model leaves the parent, view or model, as the target.
            if (documentToInspect.isPresent() && documentToInspect.get() != parent_document.get().model_document()) {
                parent_document = Optional.of(documentToInspect.get());
            }
            
            // The id passed on is always that of the target's model, read before the source rule
            // below may replace or drop the target.
            params.put("parentDocumentId", 
                    parent_document.get().model_document().id().absolute_id());

            String source = debug.getSource();
            
            // Unless the source is dialog (any case), a view target is replaced by its model; with
            // source dialog, a model target is dropped and no element to inspect is produced.
            if (!"dialog".equalsIgnoreCase(source) && parent_document.get().is_view()) {
                parent_document = Optional.of(parent_document.get().model_document());
            } else
            if ("dialog".equalsIgnoreCase(source) && parent_document.get().is_model()) {
                parent_document = Optional.empty();
            }
            
            List<String> xslChain = new ArrayList<>();
            
            // A fixed label comes first, followed by the file name of each stylesheet's system id
            // in chain order.
            xslChain.add("Previous Document");
                
            
            Optional<XML_element> resultElementNodeToInspect = Optional.empty();
            
            if (parent_document.isPresent()) {
                Optional<MnDocumentDebugInfo> debugInfo = 
                    parent_document.get().getDebugInfo();

                // Without debug info, the target's current root element is inspected.
                resultElementNodeToInspect = Optional.of(parent_document.get().xml_root_element());


                if (debugInfo.isPresent()) {
                    List<XmlDocument> documentChain = debugInfo.get().getDocumentChain();

                    for (Managed_stylesheet xsl: 
                            debugInfo.get().getStylesheetChain()) 
                    {
                        String systemId = 
                        xsl.toSource().getSystemId();
                        
                        xslChain.add(new File(systemId).getName());
                    }
                    
                    int xslChainNumber = debug.getXslChainNumber();

                    // Valid numbers are 1 to documentChain.size(). For a chain of 3 documents,
                    // number 2 selects index 1, and an unset number selects index 2. A number
                    // above the size also selects the last index.
                    int xslChainNumber2 = 
                        xslChainNumber > 0 && xslChainNumber <= documentChain.size()
                            ? xslChainNumber : documentChain.size();

                    // Ohne gesetzte Nummer wird das letzte Dokument der Kette verwendet.
                    resultElementNodeToInspect = Optional.of(documentChain.get(
                            xslChainNumber2 - 1).getRootElement());
                }

                // Each XPath hit is placed under a wrapping <r> root: text and attribute values
                // become escaped <r> children, and other nodes are serialized. For example, two
                // attribute hits with values a and b give <r><r>a</r><r>b</r></r>. The string is
                // parsed again so the view receives one element.
                String xpath = debug.getXPath();

                if (!xpath.isEmpty()) {

                    List<XML_node> xnodes = resultElementNodeToInspect.get().xpath(xpath);

                    StringBuffer stringBuffer = new StringBuffer();

                    stringBuffer.append("<r>");

                    for (XML_node xnode: xnodes) {
                        if (xnode.isText() || xnode.isAttribute()) {
                            String value = xnode.text();
                            stringBuffer.append("<r>").append(Entities.XML.escape(value)).append("</r>");
                        } else {
                            stringBuffer.append(xnode.serialize(false));
                        }
                    }

                    stringBuffer.append("</r>");

                    XML_element result = Xml.
                        load(stringBuffer.toString(), Xml.DocumentType.TINY_TREE).getRootElement();

                    resultElementNodeToInspect = Optional.of(result);
                }
            }

            // Absent only when the dialog rule dropped the target; the stylesheets then get
            // xslChain and parentDocumentId but no element.
            if (resultElementNodeToInspect.isPresent()) {
                params.put("resultElementNodeToInspect", 
                    resultElementNodeToInspect.get());
            }

            params.put("xslChain", xslChain);

        } catch (IOException e) {
            Assert.debug(e);
        }
        
        return true;
    }

    
    /**
     * Erzeugt die Standard-Transformationskette.
     * @return 
     */
    @Override
    protected Managed_transformation_chain create_default_transformation_chain() {
        // The configured template for this view's template id runs first, and the inspector
        // stylesheet follows, guarded by a predicate on the wizard level of the document in the
        // transformation scope.
        Managed_stylesheet xsl = new Managed_stylesheet(
            "evvemex/ima/views/debug/documentInspector.xsl");
        
        Managed_configuration config = model_document().configuration();
                
        Managed_transformation_chain chain = new Managed_transformation_chain(this);
        
        chain.addXslStylesheetToTransformationChain(
            config.getTemplate(getTemplateId()));
        
        // Der Inspector wird nur auf der Stufe 'ida_inspect' angewendet.
        chain.add(new Xsl_transformation_chain_element(
            xsl, (Transformation_scope scope) 
            -> 
            scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'ida_inspect'")));
        
        return chain;
    }
    
}
