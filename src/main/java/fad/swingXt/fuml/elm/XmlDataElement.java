/*
 * Creates an XmlDataModel over the UI document's model document, using the text of the element's
 * xpathForRows, xpathForId and uri children as row selector, id selector and optional source
 * location.
 */
package fad.swingXt.fuml.elm;

import com.jgoodies.common.base.Strings;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.util.Assert;

import java.net.URI;
import java.net.URISyntaxException;

import managed_data.Managed_document;

import net.evvemex.ida.gui.data.XmlDataModel;

import ixrerix.XML_element;

public class XmlDataElement extends Node_base {

  public XmlDataElement(XML_element src, Mapper mapper, Processor proc) {
    super(src, mapper, proc);
  }

  @Override
  public void init() {
  }

  @Override
  public Object instantiate() {
    Managed_document doc = ui_document().model_document();
    String xpathForRows = node().xpath_text("xpathForRows");
    String xpathForIds = node().xpath_text("xpathForId");
    // An empty id expression defaults to "@id", so rows are identified by their id attribute.
    if (Strings.isEmpty(xpathForIds))
      xpathForIds = "@id";
    XmlDataModel model = null;
    String uriString = node().xpath_text("uri");
    if (!Strings.isEmpty(uriString)) {
      URI uri;
      try {
        uri = new URI(uriString);
        model = new XmlDataModel(doc, uri, xpathForRows, xpathForIds);
      } catch (URISyntaxException e) {
        Assert.debug(e);
      }
    }
    // With no uri, or when the uri text fails to parse (reported through Assert.debug), the model
    // is built without a URI.
    if (model == null)
      model = new XmlDataModel(doc, xpathForRows, xpathForIds);
    return model;
  }
}
