/*
 * Switches the application's current user to the User document that the managed-data layer loads
 * for this element's id attribute; the instruction yields no result of its own.
 */
package fad.xml.iil;

import fad.app.impl.Application;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;

import managed_data.Managed_document;
import managed_data.Managed_exception;

import model.User;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class ChangeUserElement extends InstructionElement
{

    public ChangeUserElement(XML_element elem, fad.markup.Mapper impl, Processor proc)
    {
        super(elem, impl, proc);
    }

    public Object instantiate()
    {
        setContentNode(node());
        return this;
    }

    protected XmlDocument doExecute(InstructionElement current_node, Object o, XmlDocument xml_body) throws InstructionException
    {
        String user_id = attr_val("id");
        try
        {
            // The loaded document is cast to User, so a document of another kind raises a
            // ClassCastException, which this catch does not handle.
            User user = (User) Managed_document.load(user_id);
            Application.app_advisor().setCurrentUser(user);
        } catch (Managed_exception e)
        {
            // A failed load is logged and rethrown wrapped in InstructionException, and the
            // current user is left unchanged.
            Assert.debug(e);
            throw new InstructionException(e);
        }
        return null;
    }
}
