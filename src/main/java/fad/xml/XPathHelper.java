/*
 * Thin wrappers over Xml's XPath evaluation that fix the result as a node list, node, element,
 * number or string, rethrowing checked evaluation errors as RuntimeException.
 */
package fad.xml;

import fusion.lang.Objects;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ixrerix.Xml;

public final class XPathHelper
{
  public static NodeList selectNodeList(Node node, String xpathStr)
  {
    try
    {
      return (NodeList) Xml.evalXPath(xpathStr, node, XPathConstants.NODESET);
    }
    catch(XPathExpressionException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static Node selectNode(Node node, String xpathStr)
  {
    try
    {
      return Objects.cast(Xml.evalXPath(xpathStr, node, XPathConstants.NODE));
    }
    catch(XPathExpressionException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static Element selectElement(Node node, String xpathStr)
  {
    // Expects a match; a result that is not an element, such as an attribute or text node, is
    // rejected.
    Node node0 = selectNode(node, xpathStr);
    short nodeType = node0.getNodeType();
    if(nodeType != Node.ELEMENT_NODE)
      throw new RuntimeException("result is not of type Node.ELEMENT_NODE");
    return (Element) node0;
  }
  
  
  public static Double selectNumber(Node node, String expression)
  {
    try
    {
      Number ret = Xml.evalXPathAsNumber(expression, node);
      // A null result stays null instead of becoming a number; here any exception, not only
      // XPathExpressionException, is wrapped.
      if(ret == null) return null;
      return ret.doubleValue();
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static String selectNodeValue(Node node, String xpathStr)
  {
    try
    {
      return Xml.evalXPathAsString(xpathStr,  node);
    }
    catch(XPathExpressionException e)
    {
      throw new RuntimeException(e);
    }
  }
}
