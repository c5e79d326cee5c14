/*
 * Gives a titled panel a caption bar. installUI writes title colour and font defaults, builds a
 * separator holding the panel's title inside a grid-bag top panel, and puts that panel at the
 * north of a BorderLayout set on the component. A property listener then forwards later changes of
 * title, titleForeground and titleFont to the caption. uninstallUI removes the listener and the
 * top panel and clears the fields, so one UI object holds state for one panel at a time.
 */
package fad.swingXt.plaf.basic;

import fad.swingXt.INTitledPanel;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_titled_separator;
import fad.swingXt.plaf.INTitledPanelUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

public class BasicINTitledPanelUI extends INTitledPanelUI {


    private Swing_titled_separator caption;
    private Swing_panel topPanel;
    protected INTitledPanel titledPanel;
    private PropertyChangeListener titleChangeListener;

    /**
     * Returns null before installUI and after uninstallUI.
     */
    public Container getTitleBar() {
        return topPanel;
    }

    public static ComponentUI createUI(JComponent c) {
        // A new instance per component, since the fields hold per-panel state.
        return new BasicINTitledPanelUI();
    }

    public void installUI(JComponent c) {
        assert c instanceof INTitledPanel;
        titledPanel = (INTitledPanel) c;

        // install some configurable properties
        installProperty(titledPanel, "titleForeground", UIManager.getColor("INTitledPanel.title.foreground"));
        installProperty(titledPanel, "titleFont", UIManager.getFont("INTitledPanel.title.font"));

        caption = createAndConfigureCaption(titledPanel);
        topPanel = createAndConfigureTopPanel(titledPanel);

        fillTopPanel();

        // Replaces whatever layout the panel had before.
        c.setLayout(new BorderLayout());
        c.add(topPanel, BorderLayout.NORTH);
        c.setOpaque(false);

        installListeners();
    }

    public void uninstallUI(JComponent c) {
        assert c instanceof INTitledPanel;

        // Must run before titledPanel is cleared below, since uninstallListeners works on that
        // field rather than on its argument.
        uninstallListeners(titledPanel);
        topPanel.removeAll();
        titledPanel.remove(topPanel);
        caption = null;
        topPanel = null;
        titledPanel = null;
    }

    protected void installListeners() {
        titleChangeListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Other property names are ignored. The new values are cast to String, Color and
                // Font, so a value of another type throws ClassCastException.
                if (evt.getPropertyName().equals("title")) {
                    caption.setTitle((String) evt.getNewValue());
                } else if (evt.getPropertyName().equals("titleForeground")) {
                    caption.setForeground((Color) evt.getNewValue());
                } else if (evt.getPropertyName().equals("titleFont")) {
                    caption.setFont((Font) evt.getNewValue());
                }
            }
        };
        titledPanel.addPropertyChangeListener(titleChangeListener);

    }

    /**
     * Writes the value only when the current one is null or a UIResource,
     * so other values stay in place. Any failure, such as a missing property or missing accessor,
     * is swallowed and the property is left unchanged.
     */
    protected void installProperty(JComponent c, String property, Object value) {
        try {
            PropertyDescriptor[] desc = Introspector.getBeanInfo(c.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor pd : desc) {
                if (pd.getName().equals(property)) {
                    Object old = pd.getReadMethod().invoke(c);
                    if (old == null || old instanceof UIResource) {
                        pd.getWriteMethod().invoke(c, value);
                    }
                }
            }
        } catch (Exception ex) {
            /* can be ignored */
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
    }

    protected void uninstallListeners(INTitledPanel c) {
        titledPanel.removePropertyChangeListener(titleChangeListener);
    }

    private void fillTopPanel() {
        // Column 1 with weight 1 and horizontal fill, so the caption stretches across the bar; the
        // 6-pixel bottom inset separates it from the content below.
        topPanel.add(caption, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    }

    private Swing_panel createAndConfigureTopPanel(INTitledPanel titledPane) {
        Swing_panel topPanel = new Swing_panel();

        topPanel.setBorder(BorderFactory.createEmptyBorder());
        topPanel.setLayout(new GridBagLayout());
        return topPanel;
    }

    private Swing_titled_separator createAndConfigureCaption(INTitledPanel titledPane) {
        // The title is read once here; later titles arrive through the listener.
        return new Swing_titled_separator(titledPane.getTitle());
    }
}
