/*
 * Binds a text component's text to a value in a managed document and pushes edits back only when
 * the text differs from the value last shown or pushed. setComponent registers the event handler
 * as a document listener and a focus listener. transferValue strips an element's own tags from its
 * serialized XML, turns <br/> into line breaks and unescapes entities before showing the text.
 * Subclasses can override push_value to change how the text is stored.
 */
package fad.swingXt.binding.xml;

import fad.lang.Entities;

import java.awt.Color;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public abstract class Text_binding_base extends Abstract_binding {
    /**
     * Text last shown or pushed; push compares the current text against it and skips unchanged
     * text.
     */
    private Object previous_val;

    public Text_binding_base(JTextComponent component, Object target, String path) {
        super(component, target, path);
    }

    @Override
    public void setComponentValue(Object modelValue) {
        getComponent().setText(modelValue.toString());
        // Read back from the component, so later comparisons use the text as the component holds
        // it.
        previous_val = getComponentValue();
    }

    @Override
    public Object getComponentValue() {
        return getComponent().getText();
    }

    @Override
    protected void transferValue(XML_element xml) {
        // For example, "<note a=\"1\">x\n<br/>y</note>" loses the opening and closing tags to give
        // "x\n<br/>y". The raw newline is then removed and the <br/> becomes a line break, which
        // yields "x", a line break, "y".
        String val = xml.serialize(false)
            .split("<" + getXmlNode().getLocalName() + "[^<]*>", 2)[1]
            .split("</" + getXmlNode().getLocalName() + ">$")[0]
            .replaceAll("\n", "")
            .replaceAll("\\s*<br/>", "\n");
        setComponentValue(Entities.XML.unescape(val));
    }

    @Override
    public JTextComponent getComponent() {
        return (JTextComponent) super.getComponent();
    }

    @Override
    public void setComponent(JComponent component) {
        super.setComponent(component);
        Color col = UIManager.getColor("TextField.background");
        if (col != null) {
            base_color = col;
        }
        if (getComponent().getDocument() != null) {
            getComponent().getDocument().addDocumentListener(getEventHandler());
            getComponent().addFocusListener(getEventHandler());
        }
    }

    /** Writes push payload into managed document. */
    protected void push_value(Object componentValue, Managed_ui_document doc, XML_element node) {
        String decoded = this.decode(componentValue);
        doc.set_model_value(getPath(), decoded);
    }

    @Override
    public boolean push() {
        // Runs only when enabled and not already pulling or pushing. Transforms are turned off for
        // the write and turned back on in finally, even after an exception or an early return for
        // unchanged text.
        if (isEnabled() && !isPulling() && !isPushing()) {
            pushing = true;
            Managed_ui_document document = (Managed_ui_document) target();
            Managed_document mn_document = document.model_document();
            XML_element xml = getXmlNode();
            mn_document.transform_enabled(false);
            try {
                // A document that is not rich makes push throw IllegalStateException after the
                // finally block restores state.
                if (!mn_document.is_rich()) {
                    throw new IllegalStateException();
                }
                Object componentValue = getComponentValue();
                if (Objects.equals(componentValue, previous_val)) {
                    return false;
                }
                push_value(componentValue, document, xml);
                previous_val = componentValue;
                setModified(true);
            } finally {
                mn_document.transform_enabled(true);
                pushing = false;
            }
            return isModified();
        }
        return false;
    }
}
