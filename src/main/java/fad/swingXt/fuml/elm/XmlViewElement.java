/*
 * Shows the inner markup of an XmlView element as indented text in a JEditTextArea created for
 * XML. After the base connection, the element's serialized content is cut out and prefixed with an
 * XML declaration. It is then parsed into a Saxon tiny tree that keeps comments and run through an
 * indenting stylesheet, and the result becomes the area's text.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.JEditTextArea;
import fad.swingXt.fuml.Grammar;
import fad.util.Assert;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.IOException;

import managed_data.Managed_stylesheet;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.saxon.Tiny_xml_factory;

/**
 * View component. Shows the XML content of the element as indented text.
 *
 */
public class XmlViewElement extends Component_node_base {

  public XmlViewElement(XML_element src, Mapper mapper, Processor proc) {
    super(src, mapper, proc);
  }
  
  /**
   * A SAX reader sends both content and lexical events to a ReceivingContentHandler that feeds a
   * TinyBuilder. Registering the receiver as the lexical handler is what carries comments into the
   * tree. Any failure is rethrown as IOException.
   */
  private TinyDocumentImpl loadAsTinyDocumentAcceptingComments(InputSource in) throws IOException {
      try {
          XMLReader reader = Xml.createXmlReader();
          Configuration config = Tiny_xml_factory.getGlobalConfiguration();

          TinyBuilder b = new TinyBuilder(config.makePipelineConfiguration());
          b.setPipelineConfiguration(config.makePipelineConfiguration());

          ReceivingContentHandler receiver = new ReceivingContentHandler();
          reader.setProperty("http://xml.org/sax/properties/lexical-handler", receiver);
          receiver.setReceiver(b);
          receiver.setPipelineConfiguration(config.makePipelineConfiguration());
          reader.setContentHandler(receiver);

          reader.parse(in);
          return (TinyDocumentImpl)b.getCurrentRoot();

      }
      catch (Exception e) {
          throw new IOException(e);
      }
   }    

  @Override
  public Object instantiate() {
    return new JEditTextArea(true, "XML");
  }
  
  @Override
  public void on_connected(boolean created) {
    super.on_connected(created); 
    
    JEditTextArea tA = (JEditTextArea) object();
    // The element's inner markup is cut out of its serialized text: "<XmlView
    // a='1'><x/></XmlView>" gives "<x/>", an empty "<XmlView/>" gives "". The first closing tag
    // ends the content.
    final String buf = node().serialize().split("<"+Grammar.XmlView.tagname()+"[^<]*>", -1)[1].split("</"+Grammar.XmlView.tagname()+">")[0];
    // Empty content leaves the text area's text untouched.
    if(buf.length()>0) {
      final String bufString = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>"+buf;
      // If parsing or transforming fails, the unindented text, declaration included, is shown
      // instead.
      String indentedContent = bufString;
  	  try {
		XSL_transformer trans = XSL_transformer.create(new Managed_stylesheet("evvemex/indent.xsl"));
		TinyDocumentImpl xmlDoc = loadAsTinyDocumentAcceptingComments(Xml.xml_input_source(bufString));
	      try {
	    	  indentedContent = trans.transform(xmlDoc, String.class);	
	      } catch (XSLException e) {
			Assert.debug(e);
	      }
	  } catch (IOException e) {
	    Assert.debug(e);
	  }
              
      tA.setText(indentedContent);
    }
  }

}
