/*
 * Binds an IDAYesNoPanel's selection to a model value, passing the value's string form to the
 * panel and reading getSelection back. setComponent registers the event handler for action, mouse
 * and key events, and release removes the same three. An incomplete value gets a red line border,
 * and a complete value removes the border.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.IDAYesNoPanel;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class YesNoBinding extends Abstract_binding {
    private IDAYesNoPanel yesNoPanel;

    public YesNoBinding(IDAYesNoPanel pan, Object context, String xpath) {
        super(pan, context, xpath);
    }

    public YesNoBinding(JComponent component, Object context, String xpath) {
        super(component, context, xpath);
    }

    @Override
    public Object getComponentValue() {
        return yesNoPanel.getSelection();
    }

    @Override
    public void release() {
        yesNoPanel.removeActionListener(getEventHandler());
        yesNoPanel.removeMouseListener(getEventHandler());
        yesNoPanel.removeKeyListener(getEventHandler());
        super.release();
    }

    @Override
    public void setComponent(JComponent component) {
        super.setComponent(component);
        // Set only here, so getComponentValue, release and the color methods need setComponent to
        // have run first.
        yesNoPanel = (IDAYesNoPanel) component;
        yesNoPanel.addActionListener(getEventHandler());
        yesNoPanel.addMouseListener(getEventHandler());
        yesNoPanel.addKeyListener(getEventHandler());
    }

    @Override
    protected void setIncompleteColor() {
        yesNoPanel.setBorder(BorderFactory.createLineBorder(Color.RED));
    }

    @Override
    protected void setCompleteColor() {
        yesNoPanel.setBorder(null);
    }

    @Override
    public void setComponentValue(Object modelValue) {
        yesNoPanel.setSelected(modelValue.toString());
    }
}
