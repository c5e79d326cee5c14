/*
 * Writes SAX events as XML text to a CharTarget. startDocument opens the writer and writes the XML
 * declaration, and endDocument flushes and closes it, so those two calls must bracket all other
 * events. Each start tag is left open after startElement and is closed by the next event: "/>" if
 * endElement comes first, ">" otherwise. Prefix mappings from startPrefixMapping collect in
 * namespaces, are copied into a stack of ElementInfo frames as each element starts, and are used
 * to turn namespace URIs into prefixed names.
 */
package ixrerix.sax;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import galteza.io.ByteTarget;
import galteza.io.CharTarget;
import galteza.text.Strings;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* Allows you to write to a *CharTarget* using SAX. 
 * Note: this is not concurrent safe.
 */

public class ToCharTargetContentHandler extends DefaultHandler
{
    private final CharTarget charTarget;
    
    public ToCharTargetContentHandler(CharTarget charTarget)
    { this.charTarget = charTarget; }
    
    /**
     * Adapts the byte target through its asCharTarget view in the given charset, which
     * startDocument then names in the declaration.
     */
    public ToCharTargetContentHandler(ByteTarget bytes, Charset charset)
    { this(bytes.asCharTarget(charset)); }
    
    private void writeCharacters(char[] chars, int start, int length)
    throws SAXException
    {
    	try { writer.write(chars, start, length); }
    	catch (IOException e) { throw new SAXException(e); }
    }
    
    /**
     * Pending declarations keyed by URI, with the prefix as value; SAX reports them before the
     * element they belong to. A URI mapped twice keeps only the last prefix.
     */
    protected final Map<String, String> namespaces 
    	= new HashMap<String, String>();
    
    /**
     * Null until startDocument opens it.
     */
    private Writer writer;
    /**
     * Innermost open element; null outside the root.
     */
    ElementInfo currentElement;
    /**
     * True while the last start tag still lacks its closing ">".
     */
    boolean inStartElement;
       
   @Override public void startPrefixMapping(String prefix, String uri) 
                throws SAXException
    { namespaces.put(uri, prefix); }
    
    
    @Override public void startDocument() throws SAXException
    {
    	try
    	{
            this.writer = charTarget.openStream();
            Charset charset = charTarget.getCharset();
            // The charset's displayName goes into the declaration, and no line break follows it.
            write(String.format("<?xml version=\"1.0\" encoding=\"%s\"?>", 
                charset.displayName()));
        } 
        catch(IOException e) { throw new SAXException(e); }
	}

    @Override public void endDocument() throws SAXException
    {
    	try
    	{ writer.flush(); writer.close(); }
    	catch (IOException e) { throw new SAXException(e); }
    }

    @Override public void startElement(String uri, String localName, 
    		String qName, Attributes attributes)
    	throws SAXException
    {
    	// Closes the parent's pending start tag before this child is written.
    	lazyCloseStartElement();
    	
    	// Built before any names are resolved, so the element's own declarations apply to its name
    	// and its attributes.
    	currentElement = new ElementInfo(currentElement, namespaces); 
    	
        write('<');
        // The qName argument is ignored; the name is rebuilt from uri and localName.
        write(currentElement.getQName(uri, localName));
        
        for (int i = 0; i < attributes.getLength(); i++)
        {
            write(' ');
            String attrUri = attributes.getURI(i);
            String attrLocalName = attributes.getLocalName(i);
            write(currentElement.getQName(attrUri, attrLocalName));
            write('=');
            write('"');
            
            char[] chars = attributes.getValue(i).toCharArray();
            writeEscaped(chars, 0, chars.length, true);

            write('"');
        }
        
        for (Map.Entry<String,String> e : namespaces.entrySet())
        {
            write(' ');
            write("xmlns");
            String prefix = e.getValue();
            // An empty prefix writes the default-namespace form xmlns="uri".
            if (prefix.length() > 0)
            {
                write(':');
                write(prefix);
            }
            write('=');
            write('"');
            char[] chars = e.getKey().toCharArray();
            writeEscaped(chars, 0, chars.length, true);
            write('"');
        }
        
        // The declarations now live in the new frame, so clearing them keeps them from being
        // repeated on child elements.
        namespaces.clear();
        inStartElement = true;
    }
    
    
    private void lazyCloseStartElement() throws SAXException
    {
    	if (inStartElement)
    	{ write('>'); inStartElement = false; }
    }
    
    
    @Override public void endElement(String uri, String localName, String qName)
    	throws SAXException
    {
    	// No content has been written since the start tag, so an empty element is written as <a/>
    	// rather than <a></a>.
    	if (inStartElement)
    	{ write("/>"); inStartElement = false; }
    	else
    	{ write("</"); write(currentElement.getQName(uri, localName)); write('>'); }
    	
    	namespaces.clear();
    	// The frame is popped only after writing, so the closing name is resolved with this
    	// element's own mappings.
    	currentElement = currentElement.parent;
    }
    

    @Override public void characters(char[] ch, int start, int length)
    	throws SAXException 
    {
    	lazyCloseStartElement();
        // writeEscaped takes an end index, not a length: start 5 and length 3 give end 8.
        writeEscaped(ch, start, start + length, false);
    }

    
    private static class ElementInfo
    {
        private final ElementInfo parent;
        private final Map<String, String> namespaces;
        
        public ElementInfo(ElementInfo parent, Map<String, String> namespaces)
        {
            this.parent = parent;
            // Empty maps share one immutable instance; other maps are copied because the handler
            // clears its own map after each element.
            if (namespaces.isEmpty())
                this.namespaces = Collections.emptyMap();
            else
                this.namespaces = new HashMap<>(namespaces);
        }
        
        /**
         * A null or empty URI means no prefix. Otherwise the nearest frame binding the URI wins,
         * searching outward to the root, and a URI bound in no frame fails with SAXException.
         */
        public String getPrefix(String uri) throws SAXException
        {
            uri = Strings.nullToEmpty(uri);
            
            if (uri.length() == 0)
            	return "";
            
            String prefix = namespaces.get(uri);
            if (prefix != null)
            	return prefix;
            
            if (parent != null)
            	return parent.getPrefix(uri);

            if (uri == null  ||  uri.length() == 0)
            	return "";
            else
            	throw new SAXException("Namespace " + uri + " not declared");
            
        }

        public String getQName(String uri, String localName)
        	throws SAXException
        {
            String prefix = getPrefix(uri);
            // A URI bound to "x" with local name "item" gives "x:item"; an empty URI gives just
            // "item".
            if (prefix.length() > 0)
                return prefix + ":" + localName;
            else
                return localName;
        }
    }    

    
    protected void write(char c) throws SAXException 
    { writeCharacters(new char[] { c }, 0, 1); }


    protected void write(String s) throws SAXException 
    {
    	char[] c = s.toCharArray();
    	writeCharacters(c, 0, c.length);
    }

    
    // Writes buffer[start, end) with markup characters replaced by entities.
    private void writeEscaped (char[] buffer, int start, int end, 
            boolean isAttribute)
    	throws SAXException
    {
    	// newStart marks the first character not yet written. Each special character writes the
    	// run before it plus its entity, then restarts both indices after it. For "a<b": at i=1
    	// "a" and "&lt;" are written, both indices become 2, and the final write emits "b".
    	int newStart = start;

    	int i = newStart;
    	while (i < end)
    	{
    		// Quotes are escaped only in attribute values, because startElement delimits those
    		// values with '"'.
    		if (buffer[i] == '<')
    			newStart = i = writeCharsAndEntity(buffer, newStart, i, "lt");

    		else if (buffer[i] == '>')
    			newStart = i = writeCharsAndEntity(buffer, newStart, i, "gt");

    		else if (buffer[i] == '&')
    			newStart = i = writeCharsAndEntity(buffer, newStart, i, "amp");

    		else if (isAttribute  &&  buffer[i] == '"')
    			newStart = i 
    				= writeCharsAndEntity(buffer, newStart, i, "quot");

    		else
    			i++;
    	}  
 
        // Writes the trailing run, which is empty when the buffer ends in a special character.
        writeCharacters(buffer, newStart, end - newStart);
    }
    

    private int writeCharsAndEntity(char[] buffer, int start, int end, String entityName)
    	throws SAXException
    {
    	writeCharacters(buffer, start, end - start);
    	write('&');
    	write(entityName);
    	write(';');
    	// Returns the index just past the replaced character.
    	return end + 1;
    }
}
