/*
 * Removes the file or directory named by the path attribute, first dropping it from IDACache and
 * then deleting it from disk. The result is Boolean.TRUE or Boolean.FALSE for the outcome of the
 * deletion.
 */
package fad.xml.iil;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;
import fad.util.io.Files;
import fad.xml.IDACache;

import java.io.File;
import java.io.IOException;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class FileRemoveElement extends InstructionElement
{

    public FileRemoveElement(XML_element elem, fad.markup.Mapper impl, Processor proc)
    {
        super(elem, impl, proc);
    }

    public Object instantiate()
    {
        setContentNode(node());
        return this;
    }

    protected Object doExecute(InstructionElement current_node, Object o, XmlDocument xml_body)
    {
        String path = attr_val("path");
        File file = new File(path);
        if (IDACache.remove(file))
        {
            System.out.println("remove from cache");
        }
        // A regular file is deleted directly and File.delete decides the result; anything else,
        // including a path that does not exist, goes to directory deletion.
        if (file.isFile())
        {
            return Boolean.valueOf(file.delete());
        }

        try
        {
            Files.delete_directory(file);
            return Boolean.TRUE;
        } catch (IOException e)
        {
            // A failed directory deletion is logged and reported as Boolean.FALSE.
            Assert.debug(e);
        }
        return Boolean.FALSE;
    }

}
