/*
 * Reads the cached data stored for the file named by this element's id attribute, with decryption
 * switched on or off by the decrypt attribute, and returns that data as its result.
 */
package fad.xml.iil;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.xml.IDACache;

import java.io.IOException;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class CacheElement extends InstructionElement
{
    public CacheElement(XML_element elem, fad.markup.Mapper impl, Processor proc)
    {
        super(elem, impl, proc);
    }

    public Object instantiate()
    {
        return this;
    }

    private boolean isDecryptionEnabed()
    {
        return Types.bool(attr_val("decrypt"));
    }

    protected Object doExecute(InstructionElement current_node, Object o, XmlDocument xml_body)
    {
        if (o == null && getSourceType() == String.class) node().xpath_text("text()");
        try
        {
            // An IOException from the cache is rethrown unchecked, so it leaves execute as an
            // exception instead of turning into a null result.
            return IDACache.getDataByFilename(getId(), isDecryptionEnabed(), false);
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
