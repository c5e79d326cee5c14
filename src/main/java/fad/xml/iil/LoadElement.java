/*
 * Loads the resource named by the uri attribute. A file URI gives the file content read through
 * Files.readFile, and an ida URI gives a managed document looked up by the URI's scheme-specific
 * part. Any other scheme gives null. Any failure is logged and also yields null.
 */
package fad.xml.iil;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;
import fad.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class LoadElement extends InstructionElement
{
    public LoadElement(XML_element elem, fad.markup.Mapper impl, Processor proc)
    {
        super(elem, impl, proc);
    }

    public Object instantiate()
    {
        return this;
    }

    private URI getURI() throws URISyntaxException
    {
        return new URI(attr_val("uri"));
    }

    protected Object loadFile(URI uri) throws IOException
    {
        // new File(URI) needs an absolute, hierarchical file URI, and other forms throw
        // IllegalArgumentException, which doExecute catches; a missing file yields null.
        File file = new File(uri);
        if (file.exists())
        {
            return Files.readFile(file);
        }
        return null;
    }

    protected Object loadIDA(URI uri) throws Exception
    {
        // For example, ida:doc/17 looks up the id for doc/17.
        Managed_document_id document_id = Managed_document_id.get(uri.getSchemeSpecificPart());
        Managed_document document = Managed_context.getDefaultContext().load(document_id);
        // With a String destination the document comes back as XML text; otherwise the document
        // object itself is returned.
        if (getDestinationType() == String.class)
        {
            return document.toXml(true);
        }
        return document;
    }

    protected Object doExecute(InstructionElement current_node, Object o, XmlDocument xml_body)
    {
        try
        {
            URI source = getURI();
            // getScheme returns null for a relative URI, so startsWith then throws and the catch
            // returns null. The checks are prefix matches, so any scheme beginning with file or
            // ida is accepted.
            String protocol = source.getScheme();
            Object result_object;
            /**
             * local file
             */
            if (protocol.startsWith("file"))
            {
                result_object = loadFile(source);
            }
            /**
             * IDA
             */
            else if (protocol.startsWith("ida"))
            {
                result_object = loadIDA(source);
            } else return null;
            return result_object;
        } catch (Exception e)
        {
            Assert.debug(e);
        }
        return null;
    }
}
