/*
 * Turns its element into an XPathStringConverter built from the path attribute. No connectors are
 * registered, so the path is read only once, at instantiation.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.renderer.XPathStringConverter;

import ixrerix.XML_element;

public class XPathStringConverterElement extends Node_base {
  public XPathStringConverterElement(XML_element src, Mapper mapper, Processor proc) {
    super(src, mapper, proc);
  }

  @Override
  public void init() {
  }

  @Override
  public Object instantiate() {
    final String path = attr_val("path");
    return new XPathStringConverter(path);
  }
}
