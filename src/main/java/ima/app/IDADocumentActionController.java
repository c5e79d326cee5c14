/*
 * Runs the "cmd_iil" action by collecting IIL elements from the action parameters into one iil:set
 * document. That document is turned into an instruction and executed against the owner document of
 * the controller's XML root. Every other action goes to the superclass.
 */
package ima.app;

import fad.xml.dom.Element;
import fad.xml.dom.Node;
import fad.xml.iil.InstructionElement;

import java.util.List;
import java.util.Map;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_document_action_controller;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public class IDADocumentActionController extends Managed_document_action_controller
{
 public IDADocumentActionController(Managed_ui_document managed_ui_document)
 {
  super(managed_ui_document);
 }

 @SuppressWarnings("unchecked")
 @Override
 public boolean execute(final String action, final Map<Object, Object> parameters) throws Throwable
 {
  if ("cmd_iil".equals(action))
  {
   StringBuffer b = new StringBuffer();
   b.append("<iil:set xmlns:iil=\"http://www.evvemex.net/IIL\">");

   // Keys are taken in the map's own iteration order, which sets the order of the collected
   // instructions. Keys not starting with "iil:" are ignored.
   for (Object key : parameters.keySet())
   {
    // An iil:set value has only its children copied, so the collected elements are not nested
    // inside a second set element.
    if (key.toString().startsWith("iil:set"))
    {
     // unwrap ...
     Element set = (Element)parameters.get(key);
     List<Node> children = set.getChildren();

     for (int i = 0; i < children.size(); i++)
     {
      b.append(children.get(i).toXml(false));
     }
    }
    else if (key.toString().startsWith("iil:"))
    {
     b.append(((Element)parameters.get(key)).toXml(false));
    }
   }

   b.append("</iil:set>");

   // The text is parsed again so the markup processor gets a root element it can map to an
   // instruction object.
   XmlDocument iil = Xml.load(b.toString(), Xml.DocumentType.TINY_TREE);

   InstructionElement instruction = (InstructionElement)InstructionElement
    .create_markup_processor().getObject(iil.getRootElement());

   // The result is true whenever execution returns without throwing.
   instruction.execute(document.xml_root_element().owner_document());
   // TODO error handling
   return true;
  }

  return super.execute(action, parameters);
 }
}
