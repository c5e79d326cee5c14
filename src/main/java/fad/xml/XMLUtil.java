/*
 * Handles simple slash-separated paths in three independent ways. Plain string scanning extracts
 * the text between matching tags. A walk over an XML_element tree creates missing elements along a
 * path. A streaming builder turns a map of paths and values into a new document. The builder sorts
 * the paths and keeps a stack of open names across them, so paths that share a prefix end up under
 * the same elements.
 */
package fad.xml;

import fad.util.StringUtil;

import fusion.lang.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;

public class XMLUtil
{
  /**
   * @param  xmlTagPath  Although this is a path, not all Xpath rules
   *                     are currently supported. Minimal implemented rules
   * 
   *                     <ul>
   *                        <li>no Namespace support</li>
   *                        <li>no id functions</li>
   *                        <li>no attributes evaluation</li>
   *                        <li>no predicates evaluation</li>
   *                        <li>no '//' rule</li>
   *                     </ul>
   * @param xml  The xml document string
   */
  public static List<String> getXMLTagList(String xmlTagPath, String xml)
  {
    String[] split = StringUtil.split(xmlTagPath, "/");
    // When splitting yields no tokens, the whole path is used as a single tag name.
    if (split.length == 0)
      split = new String[] { xmlTagPath };

    // start with the whole document:
    List<String> tagValues = new ArrayList<String>();
    tagValues.add(xml);

    // now filter each result to the tags of the given xmlPath:
    for (int i = 0; i < split.length; i++)
    {
      // Each step replaces the list with the inner content of every matching tag in every current
      // string; for a/b on <a><b>1</b><b>2</b></a> the list goes from the document to
      // <b>1</b><b>2</b>, then to 1 and 2.
      tagValues = getXMLTagList(tagValues, split[i]);
    }
    return tagValues;
  }

  public static List<String> getXMLTagList(List<String> tagsList, String tag)
  {
    int inx;
    final String startTag = "<" + tag;
    final String endTag = "</" + tag + ">";
    List<String> ret = new ArrayList<String>();
    for (int i = 0; i < tagsList.size(); i++)
    {
      String sub = tagsList.get(i);

      // A tag counts only when its name is followed directly by > or a space, so <bc> does not
      // match tag b and self-closing tags are not found.
      while (((inx = sub.indexOf(startTag + ">")) != -1) ||
	     ((inx = sub.indexOf(startTag + " ")) != -1))
      {
	ret.add(getXMLTagValueByTag(sub, tag)); 
	// Scanning resumes after the first closing tag, so in <b>1</b><b>2</b> the second pass sees
	// <b>2</b>.
	sub = sub.substring(sub.indexOf(endTag) + endTag.length());
	
      }
    }
    return ret;
  }

  public static String getXMLTagValue(String xml, String xPath)
  {
    List<String> result = getXMLTagList(xPath, xml);
    if (result.size() >= 1)
    {
      return result.get(0);
    }
    return null;
  }
  
  public static String getXMLTagValueByTag(String xml, String tag)
  {
    int startTagIndex = xml.indexOf("<" + tag + ">");
    int attrTagIndex = xml.indexOf("<" + tag + " ");
    // Takes whichever of the plain and attribute forms occurs first; the value runs from the next
    // > to the first closing tag, so <b x='1'>v</b> gives v, and both tags must be present.
    if(startTagIndex == -1 || (attrTagIndex != -1 && attrTagIndex < startTagIndex))
      startTagIndex = attrTagIndex;
    int startValue = xml.indexOf(">", startTagIndex) + 1;
    int endValue = xml.indexOf("</" + tag + ">");
    return xml.substring(startValue, endValue);
  }
  
  private static boolean isEmpty(List<XML_node> xmlEl)
  {
    return (xmlEl == null || xmlEl.size() == 0);
  }

  /**
   * This method should write a value into a xml document using xPath syntax, 
   * maybe not all xPath rules are currently implemented.
   * 
   * @param  xmlDoc  xml Document
   * @param  xPath   the xPath
   * @param  value   a value for the xPath node to be replaced with
   * 
   * @see    ixrerix.XML_element
   */
  public static void pathToXml(XML_element xmlDoc, String xPath, String value)
  {
    StringTokenizer tokenizer = new StringTokenizer(xPath, "/");
    List<String> xPathTokens = new ArrayList<>();
    while(tokenizer.hasMoreTokens())
    {
      xPathTokens.add(tokenizer.nextToken());
    }
    // A relative path starts at xmlDoc itself.
    List<XML_element> xmlEl = new ArrayList<>(List.of(xmlDoc));
    // An absolute path starts at the document root and drops its first step, which is taken to
    // name the root without being compared to it.
    if(xPath.startsWith("/"))
    {
      xmlEl = new ArrayList<>();
      XML_element rootElement = xmlDoc.owner_document().getRootElement();
      xPathTokens.remove(0);
      xmlEl.add(rootElement);
    }
    
    Iterator<String> iter = xPathTokens.iterator();
    int i = 0;
    
    // e.g. attribute 
    if(xPathTokens.get(xPathTokens.size() - 1).startsWith("@"))
      throw new RuntimeException("attributes currently not supported");
    
    while(iter.hasNext())
    {
      String tok = iter.next();
      
      // predicate e.g. /element[4]
      if(tok.indexOf("[") > 0)
        throw new RuntimeException("predicates currently not supported");

      // should be the next sub element of the current xmlEl
      List<XML_element> nextXmlEl = new ArrayList<>();
      
      for(XML_element el : xmlEl)
      {
        // Every element matched at this depth is followed, so the walk fans out over matching
        // siblings; for /Person/Test/Name on a root Person without Test, Test and then Name are
        // appended.
        List<XML_node> found = el.xpath(tok);

        // if this element cannot be found
        // create it
        if(isEmpty(found))
        {
          XML_element xml_element = el.append_element(tok);
          nextXmlEl.add(xml_element);
        }
        else
        {
          for(int j = 0; j < found.size(); j++)
          {
            XML_node xml_node = found.get(j);
            
            // TODO: handle text nodes
            if(xml_node instanceof XML_element)
              nextXmlEl.add((XML_element) xml_node);
          }
        }
      }
      
      xmlEl = nextXmlEl;
      
      i++;
    }
  }

  /**
   * openElements is the stack of names currently open in writer, shared across calls; names
   * already open at the same depth are reused, and everything deeper is closed before the next
   * name opens.
   */
  private static void pathToXml(XML_writer writer, String xpath, String value, List<String> openElements) throws IOException
  {

    StringTokenizer tokenizer = new StringTokenizer(xpath, "/");
    List<String> xPathTokens = new ArrayList<>();
    while(tokenizer.hasMoreTokens())
    {
      xPathTokens.add(tokenizer.nextToken());
    }
    Iterator<String> iter = xPathTokens.iterator();

    int len = xPathTokens.size();

    // e.g. attribute 
    if(xPathTokens.get(xPathTokens.size() - 1).startsWith("@"))
      len = len - 1;

    int i = 0;

    boolean isAtt = false;

    while (iter.hasNext())
    {
      try
      {
        String tok = iter.next();
        String pred = null;
        String predVal = null;
        if(tok.indexOf("[") > 0)
        {
          // Only predicates of the form name[@attr='val'], with single or double quotes, are
          // understood; such a step always opens a new element, so Reference[@relation='Anbieter']
          // and Reference[@relation='Class'] become two siblings.
          String[] split = StringUtil.groups("^(.*?)\\[@\\s*(.*?)\\s*=\\s*['\"](.*?)['\"]\\s*\\]$", tok);
          // skip steps with an unsupported predicate
          if(split.length != 3)
            continue;
          tok = split[0];
          pred = split[1];
          predVal = split[2];
        }

        if(tok.startsWith("@"))
        {
          tok = tok.substring(1); 
          isAtt = true;
        }
        else
          isAtt = false;

        // The finally block still advances i on every continue, so depth follows the token
        // position.
        if(i < openElements.size() && i < len && tok.equals(openElements.get(i)) && pred == null)
          continue;

        // Truncates the stack to depth i, leaving exactly the shared prefix before the new name is
        // pushed.
        while(i < openElements.size())
        {
          writer.writeEndElement();
          openElements.remove(openElements.size() - 1);
        }

        // open the current element
        if(isAtt)
          writer.writeStartAttribute(tok);
        else
          writer.writeStartElement(tok);

        if(!Strings.isEmpty(pred))
        {
          writer.writeStartAttribute(pred);
          writer.writeString(predVal);
          writer.writeEndAttribute();
        }

        // Attribute names are pushed too, so the pop at the end removes either kind.
        openElements.add(tok);
      }
      finally
      {
        i++;
      }
    }

    // A null or empty value leaves an empty element or attribute.
    if(!Strings.isEmpty(value))
      writer.writeString(value);

    // close the current element
    if(isAtt)
      writer.writeEndAttribute();
    else
      writer.writeEndElement();

    // Pops only the final name, so its parent stays open for the next path.
    openElements.remove(openElements.size() - 1);
  }

  public static String xpathToXml(Map<String, String> values) throws IOException
  {
    return xpathToXml(values, true, null);
  }

  public static String xpathToXml(boolean writeDeclaration, String xmlEncoding, String... xPaths)  throws IOException
  {
    // Each path maps to null so only structure is written; duplicate paths collapse into one.
    Map<String, String> values = new HashMap<>();
    for(String xpath : xPaths)
      values.put(xpath, null);

    return xpathToXml(values, writeDeclaration, xmlEncoding);
  }

  public static String xpathToXml(Map<String, String> values, boolean writeDeclaration, String xmlEncoding) throws IOException
  {
    List<String> openElements = new ArrayList<>();
    StringWriter out = new StringWriter();
    XML_writer writer = new XML_writer(out);
    if(xmlEncoding != null)
      writer.setEncoding(xmlEncoding);

    // Sorting puts paths with a common prefix next to each other, as the stack needs; since @
    // sorts before letters, /Person/@id comes before /Person/Hallo, so attributes are written
    // while the start tag is still open.
    if(!(values instanceof TreeMap))
    {
      TreeMap<String, String> tm = new TreeMap<>();
      tm.putAll(values);
      values = tm;
    }

    if(writeDeclaration)
      writer.writeXMLDeclaration();

    writer.writeStartDocument();

    for(String path: values.keySet())
    {
      String val = values.get(path);
      pathToXml(writer, path, val, openElements);
    }

    // Closes whatever the last path left open, such as the root element.
    while(openElements.size() > 0)
    {
      writer.writeEndElement();
      openElements.remove(openElements.size() - 1);
    }

    return out.toString().trim();
  }

  /**
   * Builds and prints a sample with attributes, shared parents, predicates and an empty element.
   */
  public static void main(String[] args) throws Exception
  {
    Map<String, String> values = new HashMap<>();
    values.put("/Person/@id", "1");
    values.put("/Person/@dsc", "2");
    values.put("/Person/Test/Name", "Muster");
    values.put("/Person/Test/Vorname", "Max");
    values.put("/Person/References/Reference[@relation='Anbieter']/@id", "test");
    values.put("/Person/References/Reference[@relation='Class']/@id", "test2");
    values.put("/Person/Hallo", "");

    String xmlStr = xpathToXml(values);
    System.out.println(xmlStr);
  }

}
