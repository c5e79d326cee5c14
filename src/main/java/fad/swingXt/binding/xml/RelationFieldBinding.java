package fad.swingXt.binding.xml;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.UIManager;

import net.evvemex.ida.gui.Relation_field;

/**
 * Bindet ein {@link Relation_field}; der Inhalt des
 * XML-Knotens wird nur angezeigt, nicht zurückgeschrieben.
 *
 */
public class RelationFieldBinding extends Abstract_binding {

	/**
	 * Erzeugt eine neue {@link RelationFieldBinding}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public RelationFieldBinding(JComponent cmp, Object target, String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Instaliert {@link #getEventHandler()} an 
	 * die {@link Relation_field} dieses {@link RelationFieldBinding}  
	 * 
	 * @param component
	 */
	@Override
	public void setComponent(JComponent component) {
		super.setComponent(component);
		component.addFocusListener(getEventHandler());
		
	}

	
	/**
	 * Es wird nichts in das Model übertragen
	 */
	@Override
	public boolean push() {
		// Nothing is written back; the push always reports success.
		return true;
	}
	
	@Override
	public Object getComponentValue() {
		return null;
	}
	
	/**
	 * Unvollständige Bindungen werden rot angezeigt
	 * 
	 */
	@Override
	protected void setIncompleteColor() {
		getComponent().setForeground(Color.red);
	}
	
	/**
	 * Vollständige Bindungen werden nicht hervorgehoben
	 * 
	 */
	@Override
	protected void setCompleteColor() {}
	
	@Override
	public String getType() {
		// Always optional.
		return "optional";
	}
	
	@Override
	public void setComponentValue(Object compValue) {
		try {
			// The text attribute is used first; if it is empty, the body between the element's
			// tags is used.
			String buffer = getXmlNode().attr_val("text");
			if(buffer.equals(""))
				buffer = getXmlNode().serialize().split("<" + getXmlNode().getLocalName() + "[^<]*>")[1]
						.split("</" + getXmlNode().getLocalName() + ">")[0];
			
			// "a<p/>b" gives "a<br>b" and then "a\nb"; "<p/>" must be converted before "/>" is
			// shortened. appendText adds to the existing text, so repeated calls accumulate.
			buffer = buffer
					.replaceAll("<p[^<]*/>", "<br>")
					.replaceAll("/>", ">")
					.replaceAll("<br>", "\n");

			((Relation_field) getComponent()).appendText(buffer.trim());
		} catch (Exception e) {
			// Any failure, such as a missing node or an empty body, gives error feedback instead
			// of an exception.
			UIManager.getLookAndFeel().provideErrorFeedback(getComponent());
		}
	}
}
