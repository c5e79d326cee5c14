/*
 * Extends the XSL output resolver so that, when the output parameters set "iil" to true, the DOM
 * result of a transformation is read as IIL instructions and executed before the normal close.
 */
package ima.app;

import fad.lang.Types;
import fad.markup.Processor;
import fad.xml.iil.InstructionElement;
import fad.xml.iil.InstructionException;
import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;

public class IMA_xsl_output_resolver extends Managed_xsl_output_resolver
{
 private final Processor  processor           = InstructionElement.create_markup_processor();
 /**
  * Only ever set to true by parseParameters; once set it stays on for later closes of this
  * resolver.
  */
 private boolean          iil                 = false;

 @Override
 protected void parseParameters(final String parms)
 {
  super.parseParameters(parms);

  if (Types.bool(params.get("iil"))) iil = true;
 }

 @Override
 public void close(final Result result) throws IOException
 {
  try
  {
   if (iil)
   {
    // With iil on, the result must be a DOMResult holding a Document, or this cast fails.
    Document doc = (Document)((DOMResult)result).getNode();
    XmlDocument output = new JAXP_document(doc);

    // The resolver's properties are copied into the shared processor on every close, overwriting
    // earlier values under the same keys.
    for (String key : properties.keySet()) processor.putProperty(key, properties.get(key));

    InstructionElement iil = (InstructionElement)processor.getObject(output.getRootElement());

    if (iil == null) return;

    if (message_event_bus != null) iil.message_event_bus(message_event_bus);
    if (progress_event_bus != null) iil.progress_event_bus(progress_event_bus);

    iil.execute(getContext());
   }

   super.close(result);
  }
  catch (InstructionException e)
  {
   throw new IOException(e);
  }
 }
}
