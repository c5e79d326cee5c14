package fad.swingXt.binding.xml;

import fad.swingXt.Swing_web_editor_pane;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import managed_data.Managed_ui_document;

import ixrerix.Entities;
import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

/**
 * Diese Klasse bindet eine Textkomponente an einen Panel,
 * Da der WebEditor HTML nicht encodiert übernimmt,
 * kommt diese {@link Abstract_binding Binding} zum
 * Einsatz. Die xml-Elemente in der Form 
 * {@code <p/>} werden für die Anzeige in
 * {@code <br>} gewandelt.
 * 
 *
 */
public class Legacy_text_panel_binding extends Legacy_text_binding{

	/**
	 * Erzeugt eine neue {@link Legacy_text_panel_binding}
	 * für ein {@link JTextComponent}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public Legacy_text_panel_binding(JTextComponent cmp, Object target,
			String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Erzeugt eine neue {@link Legacy_text_panel_binding}
	 * für ein {@link JComponent}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public Legacy_text_panel_binding(JComponent cmp, Object target,
			String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Diese Komponente braucht kein {@link #evaluateType()}.
	 * Das ergibt keinen Sinn
	 * 
	 */
	@Override
	protected void evaluateType() {}
	
	@Override
	public boolean isComplete() {
		// Always complete, so this binding is never flagged as incomplete.
		return true;
	}
	
	/**
	 * Diese Methode überträgt die von der Komponente erzeugten Änderungen 
	 * in das DOM-Model
	 */
	@Override
	public boolean push() {
		if(!isEnabled() || isPulling())
			return false;
		pushing = true;
		
		Managed_ui_document uid = (Managed_ui_document) target();
		// No node yet: the binding is only flagged as changed.
		if (getXmlNode() == null) {
			setDataChanged();
			modified = true;
		} else {
			if (getComponentValue() instanceof XML_element) {
				XML_element target = (XML_element) getComponentValue();
				if (target != null) {
					XML_element xml = getXmlNode();
					
					// erase old nodes
					List<XML_node> children = xml.child_nodes();
					// Old children are removed before the new element is appended, so the node
					// holds only the editor content.
					if(children.size() > 0){
						modified = true;
						for(XML_node x : children)
							((XML_element)x.parent()).remove_child(x);
					}
					
					// insert new nodes
					xml.append_child(target);

					// Counts as modified even when the new content matches the old.
					modified = true;
					setDataChanged();
				}
			}
		}
		
		if (modified) {
			setDataChanged();
			setModified(true);
		}

		pushing = false;
		return modified;
	}
	
	/**
	 * Ressourcen freigeben
	 */
	@Override
	public void release() {
		getComponent().removeKeyListener(getEventHandler());
		super.release();
	}
	
	/**
	 * @return der Inhalt des Editors als {@link XML_element}
	 */
	@Override
	public Object getComponentValue() {
		String buffer = "";
		if (getComponent() instanceof Swing_web_editor_pane) {
			buffer = ((Swing_web_editor_pane) getComponent()).getText();
		}

		// da es sich hier um eine HTML-Komponente handelt
		// wird direkt am Result gearbeitet
		{
			// HTML "<br>" is not well-formed XML; "a<br>b" becomes "a<br/>b" so that Xml.load can
			// parse it.
			buffer = StringUtil.replace(buffer, "<br>", "<br/>");
		}
		
		XML_element ret = null;
	    try {
	      ret = Xml.load(buffer, Xml.DocumentType.JAXP_TREE).getRootElement();
	    }catch(IOException e) {
	      Assert.debug( e );
	      // On a parse error the value is "" instead of an element.
	      return "";
	    }
	    
	    return ret;
	}
	
	/**
	 * 
	 * @param cmpValue
	 */
	@Override
	public void setComponentValue(Object cmpValue){
		// The element body is used only when the text attribute yields Strings.EMPTY.
		String buffer = getXmlNode().attr_val("text");
		
		if (buffer == Strings.EMPTY) {
			List<XML_element> children = getXmlNode().child_elements();

			buffer = getXmlNode().serialize(false);
			buffer = buffer.split(
					"<" + getXmlNode().getLocalName() + "[^<]*>", 2)[1];
			buffer = buffer.split(
					"</" + getXmlNode().getLocalName() + ">$")[0];

			// With child elements, "a<p/>b" becomes "a<br>b" and remaining "/>" turn into ">" for
			// the HTML editor; plain text is unescaped instead.
			if(children.size() > 0){
				buffer = buffer.replaceAll("<p[^<]*/>", "<br>");
				buffer = buffer.replaceAll("/>", ">");
			} else {
				buffer = Entities.XML.unescape(buffer);
			}
		}

		// Only a Swing_web_editor_pane receives the text.
		if (getComponent() instanceof Swing_web_editor_pane)
			((JTextComponent) getComponent()).setText(buffer);
	}
	
	
}
