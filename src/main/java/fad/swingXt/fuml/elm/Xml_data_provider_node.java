/*
 * Builds an IDAXMLDataModel for its element from one of three sources, in order of preference. The
 * first is the first element child of an xml child, loaded as a tiny-tree document; the second is
 * the raw inner markup of a source child; otherwise a model with neither is created. The crypt
 * flag, the path, and the id paths with their separator are then applied to whichever model was
 * built.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.util.Assert;

import java.io.IOException;
import java.util.List;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.data.IDAXMLDataModel;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Xml_data_provider_node extends Node_base {

	public Xml_data_provider_node(XML_element src, Mapper mapper, Processor proc) {
		super(src, mapper, proc);
	}

	@Override
	public Object instantiate() {
		final Managed_ui_document d=ui_document();
		IDAXMLDataModel xdm=null;
        String path = getPath();
        XML_element src_el = (XML_element)node("./source");
        XML_element xml_element = (XML_element)node("xml");
        Assert.notNull(path,"XmlDataProvider without path is given");
        if(xml_element!=null) {
        	List nodes = xml_element.xpath("*");
        	if (nodes.size()>0) {
				// Only the first element under xml is used; any further siblings are ignored, and
				// an xml child with no element children falls through to the source branch.
				String xml = ((XML_element)nodes.get(0)).serialize(true);
				try {
					XmlDocument doc=Xml.load(xml, Xml.DocumentType.TINY_TREE);  
					xdm = new IDAXMLDataModel(d.getMNDocument(), doc);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
        	}
        }
        if (xdm == null) {
	        if(src_el!=null)
		        try {
		          String buf = src_el.serialize();
		          // The inner markup runs from the first opening source tag to the first closing
		          // one. Any failure is reported and rethrown as RuntimeException.
		          buf = buf.split("<source[^<]*>")[1].split("</source>")[0];
		          xdm=new IDAXMLDataModel(buf, d.getMNDocument());
		        } catch (Exception e) {
		          Assert.debug(e);
		          throw new RuntimeException(e);
		        }
	          else 
	        	xdm=new IDAXMLDataModel(d.getMNDocument());
        }
        xdm.setDecryptionEnabled(isEncryptionEnabled());
        if (xdm != null && path != null) xdm.setPath(path);

        // The text of each id/path child becomes one id path, in document order, passed together
        // with the separator attribute; with no id paths, setIdPaths is never called.
        List ids = nodes("id/path");
        String sep = node_value("id/@separator");
        if (ids.size()>0) {
        	String[] path_arr = new String[ids.size()];
        	for (int i=0;i<ids.size();i++)
        		path_arr[i] = ((XML_node)ids.get(i)).text();
    	   	xdm.setIdPaths(path_arr,sep);
        }          	
        
        return xdm;
	}
	
	private boolean isEncryptionEnabled() {
		XML_element crypt_el = (XML_element)node("./crypt");
		if (crypt_el !=null) {
			String buf = crypt_el.serialize();
			String[] parts = buf.split("<crypt[^<]*>");
			// An empty crypt element splits into fewer than two parts, which means encryption is
			// off. Otherwise the text between the tags is read as a boolean.
			if (parts.length < 2) return false;
			buf = parts[1].split("</crypt>")[0];
			return Types.bool(buf);
		}
		return false;
    }

	private String getPath() {
		XML_node path_el = node("./path");
		String path;
		if(path_el!=null)
			try {
				String buf = path_el.serialize();
				// The text between the first opening and first closing path tag is used. A missing
				// path child, or markup that cannot be split this way, gives null.
				path = buf.split("<path[^<]*>")[1].split("</path>")[0];
			} catch (Exception e) {
				Assert.debug(e);
				return null;
			}
		else
			return null;
        return path;
	}

	@Override
	public void init() {
		
	}

}
