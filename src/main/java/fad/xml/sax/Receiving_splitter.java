package fad.xml.sax;

import net.sf.saxon.tree.util.AttributeCollectionImpl;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Content handler that splits a Sax event stream into fragments. 
 * <p>
 * The fragment are written down as xml documents themselves.
 */
public class Receiving_splitter extends XML_sax_event_receiver {
  /**
   * The split rule: the root element is dropped, and its content goes into documents each wrapped
   * in a fragment_name element. A new document starts after a fragment_tag_name element at this
   * depth ends, once the estimated size reaches MAX_SIZE.
   */
  final private int fragment_depth; // level of element where to split fragments
  final private String fragment_tag_name; // containing xml
  final private String fragment_name; // name of root of fragment document

  /**
   * A start and end tag pair of a name of length n costs 2n + 5, e.g. "item" gives 5 + 8 = 13 for
   * "<item></item>".
   */
  private static final long TAG_CHAR_SIZE = 5;       // length </t> => 5
  /**
   * A fixed cost added to the name and value lengths, e.g. id="42" gives 3 + 2 + 2 = 7.
   */
  private static final long ATTRIBUTE_CHAR_SIZE = 3; // attribute size := ' xxx="vvv"' the average attribute size
  /**
   * A threshold, not a hard limit: a fragment always closes on an element end, so it may run past
   * this size.
   */
  private static final long MAX_SIZE              =  524_288;
  public long max_size() { return MAX_SIZE; }
                   
  private long char_count = 0;
  private int current_depth = 0;  

  /**
   * @param fragment_tag_name element echoing a fragment
   * @param fragment_name the name to be taken by a fragment
   * @param fragment_depth level of elements below root where to split
   * @param backends sax receivers
   */
  public Receiving_splitter(String fragment_tag_name, String fragment_name, int fragment_depth, ContentHandler... backends) {
    super(backends);
    this.fragment_tag_name = fragment_tag_name;
    this.fragment_name = fragment_name;
    this.fragment_depth = fragment_depth;
  }

  private long tag_size(String name) { return TAG_CHAR_SIZE + 2 * name.length(); }
  
  private long attribute_size(String name, String value) { return ATTRIBUTE_CHAR_SIZE + name.length() + value.length(); }

  /**
   * Receives the {@link ContentHandler#startElement} event filtering root element tags.
   */
  @Override
  public void startElement(String uri, String local_name, String q_name, Attributes attributes) throws SAXException {
    // The depth is raised before the root check so that endElement compares against the same
    // depth.
    current_depth++;
    
    if(current_depth == 1) return;  // filter root element
    
    // Tag size is counted at the end tag, which covers both tags. Attributes are counted here.
    super.startElement(uri, local_name, q_name, attributes); 
    
    for(int i = 0; i < attributes.getLength(); i++) {
      char_count += attribute_size(attributes.getLocalName(i), attributes.getValue(i));
    }
  }

  /**
   * Receives the {@link ContentHandler#startDocument} event filtering root element tags.
   */
  @Override
  public void startDocument() throws SAXException { start_fragment(); }    // opens the first fragment
  
  /**
   * Receives the {@link ContentHandler#characters} event filtering root element characters.
   */
  @Override
  public void characters(char[] chars, int start, int length) throws SAXException { 
    super.characters(chars, start, length);    
    char_count += length;
  }
  
  /**
   * Receives the {@link ContentHandler#endElement} event filtering root element tags.
   */
  @Override
  public void endElement(String uri, String local_name, String q_name) throws SAXException {
    try {
      // The root end tag is dropped, but the finally block still lowers the depth.
      if(current_depth == 1) return;           // ignore root document
      
      super.endElement(uri, local_name, q_name); 
      char_count += tag_size(local_name);            
      if(current_depth == fragment_depth
        && char_count >= MAX_SIZE
        && fragment_tag_name.equals(local_name)) {  // split document after fragment_tag_name of the right size
        save_fragment(false);
      }
    } finally {
      // This runs for the root and when a backend throws, so the depth stays paired with
      // startElement.
      current_depth--;
    }
  }
  
  /**
   * True while a fragment document is open and not yet ended.
   */
  private boolean start_fragment = false; 
  
  private void start_fragment() throws SAXException {
    // Each fragment gets its own startDocument; the incoming startDocument is never passed on as
    // is.
    super.startDocument(); // start of sub-document
    super.startElement(null, fragment_name, fragment_name, AttributeCollectionImpl.EMPTY_ATTRIBUTE_COLLECTION); // implicit <fragmentName>
    char_count += tag_size(fragment_name);
    start_fragment = true;
  }

  /**
   * Receives the {@link ContentHandler#endDocument} event filtering root element tags.
   */
  @Override
  public void endDocument() throws SAXException { 
    // Ends the open fragment, if any. After a split, this may be a fragment holding only the empty
    // wrapper.
    if(start_fragment) save_fragment(true);
  }
  
  private void save_fragment(boolean is_last) throws SAXException {
    super.endElement(null, fragment_name, fragment_name); // implicit </fragmentName>
    super.endDocument();
    // The count restarts for each fragment; start_fragment then adds the wrapper size.
    char_count = 0;
    start_fragment = false;
    
    // After a split the next fragment opens at once, so later content always has an open document.
    if(!is_last) start_fragment(); // prepare for new document fragment provided we are not at last event      
  }
}
