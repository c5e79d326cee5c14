/*
 * Binds a JLabel whose text is markup to an XML element, using the label as the source of a node
 * rather than of plain text. getComponentValue parses the label text, with <br> rewritten as
 * <br/>, and returns the root element, or an empty string when parsing fails. push writes that
 * element into the bound node, replacing each child element with it or appending it when the node
 * has no children. setComponentValue ignores its argument and shows the bound node's serialized
 * inner content as the label text. The binding always reports itself complete.
 */
package fad.swingXt.binding.xml;

import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.dom.Document;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class LabelBinding extends Abstract_binding{
	
	public LabelBinding(JLabel label, Object managedObj, String bindingPath){
		super(label, managedObj, bindingPath);
	}
	
	public LabelBinding(JComponent label, Object managedObj, String bindingPath){
		super(label, managedObj, bindingPath);
	}
	
	@Override
  protected void evaluateType(){
		// we don't want any check here, because this is not editable
  }
	
	@Override
  public boolean isComplete(){
		return true;
	}
	
	
  @Override
	public boolean push()
	{
		pushing=true;
		boolean status = false;
		
		// Without a bound node, push only flags the data as changed.
		if(getXmlNode() == null){
			setDataChanged();
			modified = true;
		}
		else if(getComponentValue() instanceof XML_node){
			XML_node newNode = (XML_node)getComponentValue();
			if(newNode != null){
				XML_element anchor = getXmlNode();
				List children = anchor.child_nodes();
				if(children.size() > 0){
					for(int i = 0;i < children.size();i++){
						XML_node node = (XML_node)children.get(i);
						if(node instanceof XML_element){
              getXmlNode().replace_child(newNode, node);
							modified = true;
							setDataChanged();
						}
					}
				}
				else{ // no children yet, so the new node is appended
					anchor.append_child(newNode);
					modified = true;
					setDataChanged();
				}	
			}
		}
		pushing=false;
		return status;
	}
  
	@Override
	public Object getComponentValue(){
		String s = ((JLabel)getComponent()).getText();
		// The self-closing form is needed for the label text to parse as XML.
		s = StringUtil.replace(s,"<br>","<br/>");		 
		try{
			final Document d = new Document(s);
			
			if(d == null)
				return "";
	
			return d.getRootElement();
		}catch(Exception x){
			Assert.debug(x);
			return "";
		}
	}

	@Override
	public void setComponentValue(Object value){
		
		try{
			String str = getXmlNode().serialize();
			// Keeps what lies between the element's opening and closing tags, e.g. <note
			// a="1">Hi<br/></note> gives Hi<br/>; any exception leaves the label text unchanged.
			str = str.split("<"+getXmlNode().getLocalName() + "[^<]*>")[1].split("</"+getXmlNode().getLocalName()+">")[0];
			
			// Self-closing p tags become <br>, and every other self-closing tag loses its slash,
			// turning the XML back into HTML-style label text.
			str = str.replaceAll("<p[^<]*/>","<br>");
			str = str.replaceAll("/>",">");
			((JLabel)getComponent()).setText(str);
		}catch(Exception x){};
			
	}

	
}
