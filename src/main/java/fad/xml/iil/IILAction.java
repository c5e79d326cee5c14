/*
 * Swing action for the cmd_iil command: it gathers the nodes passed in its iil:* parameter under a
 * new iil:set root and has the IIL markup processor build an instruction tree from that root. The
 * action returns false.
 */
package fad.xml.iil;

import fad.swingXt.action.Swing_action;

import java.util.List;

import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class IILAction extends Swing_action
{

    public IILAction()
    {
        setActionCommand("cmd_iil");
    }

    protected boolean doExecute() throws Throwable
    {
        // The parameter must be a List of XML_node; the nodes are appended in list order.
        List set_body = (List) getParameter("iil:*");
        XmlDocument iil = Xml.load("<iil:set/>", Xml.DocumentType.JAXP_TREE);
        for (int i = 0; i < set_body.size(); i++)
        {
            XML_node node = (XML_node) set_body.get(i);
            iil.getRootElement().append_child(node);
        }
        InstructionElement parse = (InstructionElement) InstructionElement.create_markup_processor().getObject
                (iil.getRootElement());
        return false;
    }

}
