/*
 * Builds an XPathHighlighter for its element and, on top of the base highlighter connectors,
 * passes the path attribute to the highlighter's setXpath.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.highlighter.XPathHighlighter;

import ixrerix.XML_element;

public class XPathHighlighterElement extends HighlighterElement {
  public XPathHighlighterElement(XML_element src, Mapper mapper, Processor proc) {
	  super(src, mapper, proc);
  }
  
  public Object instantiate() {
    return new XPathHighlighter();
  }
  @Override
  public void init() {
  	super.init();
  	register_connector("path", pathConnector);
  }
  /**
   * The parent node's object must be the XPathHighlighter made by instantiate; the value is passed
   * through unchanged.
   */
  public static final Attr_connector pathConnector = new Attr_connector() {
      public void connect(Node parent, String attr, String val) {
          ((XPathHighlighter)parent.object()).setXpath(val);
      }
  };
}
