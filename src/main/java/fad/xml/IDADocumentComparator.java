/*
 * Compares two Managed_documents of the same entity base name by flattening each into text values
 * keyed by element path, with attribute predicates such as [@id='7'] on non-root elements, then
 * checking the values path by path. compare fills maps held by the instance and never clears them,
 * so a second compare mixes in the earlier paths; use one instance per comparison. getDiffPaths
 * reports the differing paths after compare has run.
 */
package fad.xml;

import fad.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class IDADocumentComparator implements Comparator<Managed_document> {

	
	/**
	 * Status codes returned by compare in place of an ordering.
	 */
	public static final int COMPARE_RESULT_EQUAL = 200;
	public static final int COMPARE_RESULT_DIFF = 201;
	
	public static final int IDA_TYPE_MISMATCH = 400;	
	public static final int COMPARATOR_ERROR = 500;
	
	/**
	 * Path to values: index 0 holds the first document's text, index 1 the second's.
	 */
	private final Map<String, List<String>> nodeValues;
	private final Map<String, Boolean> resultMap;
	
	public IDADocumentComparator()
	{
		nodeValues = new HashMap<String, List<String>>();
		resultMap = new HashMap<String, Boolean>();
	}
	
	private String getCondiction(XML_node node)
	{
		return "@" + node.getLocalName() + "='" + node.text() + "'";
	}
	
	
	/**
	 * Several text nodes at one path in the same document are joined with a newline, and blank
	 * text is skipped. E.g. a path found only in the second document with text "x" becomes ["",
	 * "x"].
	 */
	private void setNodeValue(String xpath, XML_node node, int flag)
	{
		final String text = StringUtil.asSingleLine(node.text());
		
		if(!StringUtil.hasText(text))
		{
			return;
		}

		List<String> values = nodeValues.get(xpath);
		if(values == null)
		{
			values = new ArrayList<String>();
			
			// path missing in the first document: keep an empty value at its position
			if(flag == 1)
			{
				values.add(0, "");
			}
		
		}
		if(values.size() > flag)
		{
			values.set(flag, values.get(flag) + "\n" + text);
		}
		else
		{
			values.add(flag, text);
		}
		nodeValues.put(xpath, values);
	}
	
	
	private void collectPaths(XML_element element, String prefix, int flag)
	{				
		String path = prefix + "/" + element.getLocalName();
		
		final List<XML_node> attributes = element.attributes(); 

		// The root gets no predicate, so root attributes never shape paths; e.g. <a><b
		// id="7">x</b></a> gives /a/b[@id='7'] with value x.
		if(!path.equals("/" + element.getLocalName())
				&& attributes.size() > 0)
		{
			String[] attrs = new String[attributes.size()];
			
			for(int i = 0; i < attributes.size(); i++)
			{
				XML_node node = attributes.get(i);					
				attrs[i] = getCondiction(node);
			}
			
			path += "[" + StringUtil.implode(attrs, " and ") + "]";
		}
			
		final List<XML_node> childNodes = element.child_nodes();
		for (int i = 0; i < childNodes.size() ; i++) 
		{
			final XML_node node = childNodes.get(i);
			if(node instanceof XML_element)
			{
				collectPaths((XML_element)node, path, flag);
			}
			else if(node.isText())
			{							
				setNodeValue(path, node, flag);
			}	
		}
	}
	
	private int compareNodeValues(final Managed_document doc1, final Managed_document doc2)
	{		
		boolean res;
		
		int retCode = COMPARE_RESULT_EQUAL;
		
		for(Map.Entry<String, List<String>> entry : nodeValues.entrySet()) 
		{	
			// A path found only in the first document is compared against the empty string and so
			// counts as a difference.
			final String xml1 = entry.getValue().get(0);
			String xml2 = "";
			
			if(entry.getValue().size() == 2)
			{
				xml2 = entry.getValue().get(1);
			}
				
			if(!xml1.equals(xml2))
			{
				retCode = COMPARE_RESULT_DIFF;
			}
			
			res = xml1.equals(xml2);
			
			resultMap.put(entry.getKey(), res);				
		}		
		
		return retCode;
	}

	@Override
	public int compare(Managed_document o1, Managed_document o2) {
		
		if(!o1.configuration().entity_base_name().equals(o2.configuration().entity_base_name()))
		{
			return IDA_TYPE_MISMATCH;
		}
		
		// The first document must be collected before the second, because setNodeValue relies on
		// index 0 being filled first.
		collectPaths(o1.xml_root_element(), "", 0);
		collectPaths(o2.xml_root_element(), "", 1);
		
		return compareNodeValues(o1, o2);
	}
	
	
	public List<String> getDiffPaths()
	{
		final List<String> diffPaths = new ArrayList<String>();

		for(Map.Entry<String, Boolean> entry : resultMap.entrySet()) 
		{
			if(!entry.getValue()) 
			{		
				diffPaths.add(entry.getKey());
			}		
		}
		
		return diffPaths;
	}

}
