package fad.swingXt.binding.xml;

import fad.lang.Entities;
import fad.swingXt.fuml.elm.ModalTextAreaElement;
import fad.util.Assert;

import fusion.lang.Strings;

import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

/**
 * Bindet eine Textkomponente an ein {@link XML_element}.
 * Wenn auf einer {@link JTextArea} konfiguriert, wird
 * der <code>cdata mode</code> gesetzt und der Inhalt
 * des bindenden XML-Knotens encodiert übernommen.
 * 
 *
 */
public class Legacy_text_binding extends Abstract_binding {
	
	/**
	 * Erzeugt eine neue {@link Legacy_text_binding}
	 * für ein {@link JTextComponent}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public Legacy_text_binding(JTextComponent cmp, Object target,
			String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Erzeugt eine neue {@link Legacy_text_binding}
	 * für ein {@link ModalTextAreaElement.ModalTextArea}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public Legacy_text_binding(ModalTextAreaElement.ModalTextArea cmp, Object target,
			String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Erzeugt eine neue {@link Legacy_text_binding}.
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public Legacy_text_binding(JComponent cmp, Object target,
			String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Bestimmt ob das {@link javax.swing.text.Document Document} eingestellt ist
	 * 
	 * @return {@code true} wenn das {@link javax.swing.text.Document Document} eingestellt
	 */
	public final boolean hasDocument() {
		return getDocument() != null;
	}
	
	/**
	 * 
	 * @return {@link javax.swing.text.Document Document} dieses {@link Legacy_text_binding}
	 */
	public final Document getDocument() {
		JComponent cmp = getComponent();
		Document doc = null;
		// Any other component type yields null, so hasDocument() is false and no document listener
		// gets installed.
		if (cmp instanceof ModalTextAreaElement.ModalTextArea)
			doc = ((ModalTextAreaElement.ModalTextArea) cmp).getDocument();
		else if (getComponent() instanceof JTextComponent)
			doc = ((JTextComponent) getComponent()).getDocument();
			
		return doc;
	}

	/** 
	 * {@link javax.swing.event.DocumentListener DocumentListener} an das
	 * {@link javax.swing.text.Document Document} der Komponente installieren
	 */
	protected void install_document_listener() {
		// Without a document, focus events are the only updates this binding receives.
		if(hasDocument())
			getDocument().addDocumentListener(getEventHandler());
	}
	
	/**
	 * Konfiguriert eine {@link JComponent} für dieses {@link Legacy_text_binding}
	 * 
	 * @param component
	 */
	@Override
	public void setComponent(JComponent component) {
		super.setComponent(component);
		
		// cdata is enabled only on JTextArea
		setCDataEnabled(component instanceof JTextArea); 
		getComponent().addFocusListener(getEventHandler());
		install_document_listener();
		// A ModalTextArea takes the combo box background; every other component takes the text
		// field background.
		base_color = UIManager.getColor("TextField.background");
		if(component instanceof ModalTextAreaElement.ModalTextArea)
			base_color = UIManager.getColor("ComboBox.background");

	}
	
	/**
	 * Ermittelt durch vergleich der modelValue mit componentValue, 
	 * ob {@link JComponent} oder Model geändert wurde
	 * 
	 * @return {@code true} wenn der {@link JComponent} geändert wurde
	 */
	@Override
	protected boolean hasValueChanged() {
		Object newValue = getComponentValue();
		// Multi-line components return one string per line, so the lines are joined before
		// comparing with the single model value.
		if (newValue instanceof String[])
			newValue = Strings.join((String[]) newValue);
		
		Object oldValue = getModelValue();
    	// A null model value counts as changed whenever the component supplies any value.
    	return oldValue == null 
    		? oldValue != newValue 
    		: !oldValue.equals(newValue);
	}
	
	/*
	 * (non-Javadoc)
	 * @see fad.swingXt.binding.xml.Abstract_binding#transferValue(ixrerix.XML_element)
	 */
	@Override
	protected void transferValue(XML_element node){
		if (getComponent() instanceof JTextArea || 
				getComponent() instanceof ModalTextAreaElement.ModalTextArea){
			try {
				String xml = null;
				{
					// Worked example: "<note a=\"1\">x\n<br/>y</note>" loses its opening tag
					// (limit 2), then the closing tag anchored at the end, then raw newlines, and
					// each "<br/>" becomes "\n", giving "x\ny". A self-closing "<note/>" has no
					// second part, so the exception is caught and the component text stays
					// unchanged.
					xml = node.serialize(false);
					
					xml = xml.split("<" + getXmlNode().getLocalName() + "[^<]*>",2)[1];
					xml = xml.split("</" + getXmlNode().getLocalName() + ">$")[0];
					xml = xml.replaceAll("\n", "");
					xml = xml.replaceAll("\\s*<br/>", "\n");
					
				}
				
				modelValue = Entities.XML.unescape(xml);
				setComponentValue(modelValue);
			} 
			catch (Exception e) {
				Assert.debug(e);
			} 
		} else {
			super.transferValue(node);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see fad.swingXt.binding.xml.Abstract_binding#submit_model_value()
	 */
	@Override
	protected void submit_model_value() {
		// Line arrays are written by push() itself, so the only step left here is a transform when
		// autosubmit is on.
		if (getComponentValue() instanceof String[]){
			if(isAutosubmitEnabled())
				ui_document().transform();
		} else{
			super.submit_model_value();
		}
	}
	
	/**
	 * Diese Methode überträgt die von der Komponente erzeugten Änderungen 
	 * in das DOM-Model
	 * 
	 * @return {@code true} wenn das XML-Dokument modifiziert wurde
	 */
	@Override
	public boolean push() {
		// Skipped while pulling, so values being loaded into the component are not written
		// straight back.
		if(!isEnabled() || isPulling())
			return false;
		
		pushing = true;
		Managed_ui_document uid = (Managed_ui_document) target();
		Managed_document doc = uid.getMNDocument(); 

		// The last history entry wins over the node value; with no history the XPath value is
		// encoded.
		List<?> history = doc.getValueHistory(getPath());
		int i = history != null ? history.size() : 0;
		
		// Es zählt der Wert des XML-Knotens, nicht
		// der Wert der per setComponentValue gesetzt wurde.
		modelValue = i > 0 
				? history.get(i-1) 
				: encode(doc.xpath_val(getPath()));
				
		// Transforms stay off while the node is rebuilt; the finally block turns them back on,
		// including on the early return through super.push().
		uid.getMNDocument().transform_enabled(false);
		try {
			// No node to write into yet, so the binding is only flagged as changed.
			if (getXmlNode() == null) {
				setDataChanged();
				setModified(true);
			} else if(getComponentValue() == null 
					|| !hasValueChanged()
					|| !(getComponentValue() instanceof String[])){
				// Unchanged values, null values and single strings go through the generic push.
				return super.push();
			}
			else {
				updateXmlNode();
				String [] value = (String[])getComponentValue();

				if (value != null){
					XML_element src = getXmlNode();

					String root_tag = src.getLocalName();
					// The element is rebuilt from scratch under the same name, e.g. {"a","b"}
					// becomes "<note ...>a<br/>b</note>".
					XML_element target = Xml.load(
								String.format("<%s/>", root_tag),
								Xml.DocumentType.JAXP_TREE).getRootElement();

					List<XML_node> attributes = src.attributes();
					for (int j = 0; j < attributes.size(); j++) {
						// attributes() may also return nodes that are not attributes; only real
						// attributes are copied.
						if (attributes.get(j).isAttribute()) {
							XML_node a = attributes.get(j);
							target.attr_val(a.getName(), a.text());
						}
					}

					// one text node per line, separated by <br/>
					for (int j = 0; j < value.length; j++) {
						String text = value[j];
						if (j > 0)
							target.append_element("br");
						
						target.appendText(text);
					}

					// Replacing the node detaches the old reference, so getXmlNode() must be
					// refreshed afterwards.
					this.ui_document().model_document()
							.replace_child_node((XML_element) getXmlNode().parent(), 
									getXmlNode(), target);
					
					// update XML node
					updateXmlNode();
				}

				setModified(true);
				setDataChanged();
			}
		} catch (IOException ioe){
			throw new RuntimeException(ioe);
		} finally {
			uid.getMNDocument().transform_enabled(true);
		}

		pushing = false;
		return isModified();
	}
	
	/*
	 * (non-Javadoc)
	 * @see fad.swingXt.binding.xml.Abstract_binding#setComponentValue(java.lang.Object)
	 */
	@Override
	public void setComponentValue(Object compValue) {
		// Any value other than a String or null fails here with a ClassCastException.
		String text = (String)compValue;
		setText( compValue == null ? "" : text );
	}
	
	private void setText(String value){
		if (getComponent() instanceof ModalTextAreaElement.ModalTextArea) {
			// Only the modal area turns literal "<br/>" back into line breaks.
			value = value.replace("<br/>", "\n");
			ModalTextAreaElement.ModalTextArea cmp = (ModalTextAreaElement.ModalTextArea) getComponent();
			cmp.setText(value);
		} else {
			((JTextComponent) getComponent()).setText(value);
		}
	}
	
	@Override
	public Object getComponentValue() {
		Object newCompValue = null;
		try {
			String text = getDocument().getText(0, getDocument().getLength());
			// A JTextField yields a trimmed String; every other component yields lines. split
			// drops trailing empty lines, so "a\n\n" gives {"a"} and "" gives {""}.
			newCompValue = getComponent() instanceof JTextField ? text.trim() : text.split("\n");			
		} catch (Exception e) {
			// Any failure while reading, including a missing document, returns null.
			Assert.debug(e);
		}
		return newCompValue;
	}
	
	/**
	 * Ressourcen freigeben
	 */
	@Override
	public void release() {
		// Removes the listeners added in setComponent().
		if(hasDocument())
			getDocument().removeDocumentListener(getEventHandler());
		getComponent().removeFocusListener(getEventHandler());
		super.release();
	}
}
