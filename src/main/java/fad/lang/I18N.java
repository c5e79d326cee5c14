/*
 * Translates UI keys through an XML table that is loaded once, when the class initialises, from
 * the i18n_de_DE.xml resource. translate looks for an entry whose key attribute equals the
 * lowercased name and returns its value; when nothing matches it returns the name unchanged, in
 * its original case. Load failures are only passed to Assert.debug.
 */
package fad.lang;

import fad.util.Assert;
import fad.util.SystemUtil;
import fad.xml.dom.Document;
import fad.xml.dom.Element;

import org.xml.sax.InputSource;

import ixrerix.Xml;

/**
 * internationalization utilities
 *
 */
public class I18N {
    private static Document dom;
    
    static {
        try{
            InputSource input = Xml.xml_input_source(SystemUtil.getResource(I18N.class, "i18n_de_DE.xml").openStream());
            
            dom = new Document( input );
        } catch (Exception ex){
            Assert.debug(ex);
        }
    }
    
    public static String translate(String name ){
        Element node = dom.queryElement(String.format(  "//entry[@key=%s]", xpathLiteral(name.toLowerCase()) ));
        
        if(node != null){
            return node.getValue();
        }
        
        return name;
    }
    
    /**
     * quotes the given text as an XPath string literal
     */
    private static String xpathLiteral(String text){
        if(!text.contains("'"))
            return "'" + text + "'";
        
        if(!text.contains("\""))
            return "\"" + text + "\"";
        
        // Text with both quote kinds is split at each apostrophe, so a'b"c becomes
        // concat('a',"'",'b"c').
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }
}
