/*
 * Adapts a RendererController to Swing's ListCellRenderer. For each list cell, it finds the
 * Component_adapter and host component, copies the list's selection colours into the controller,
 * and installs the cell context. Every other RendererController method delegates straight to the
 * wrapped controller.
 */
package fad.swingXt.renderer;

import fad.swingXt.Swing_combobox;
import fad.swingXt.Swing_list;
import fad.swingXt.filter.Component_adapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ListRendererAdapter implements ListCellRenderer, RendererController {
    protected RendererController controller;

    /**
     * A null controller is replaced by a LabelRendererController, so controller is never null.
     */
    public ListRendererAdapter(RendererController controller) {
        if (controller == null)
            controller = new LabelRendererController();
        this.controller = controller;
    }

    public Component getListCellRendererComponent(JList list, Object object, int row, boolean isSelected, boolean cellHasFocus) {
        Component_adapter adapter = null;
        JComponent component;
        // A combo box popup list reports the combo box as the component and takes its adapter when
        // it is a Swing_combobox. A plain JList gets a null adapter.
        if (list instanceof Swing_combobox.BasicModalSelectionUI.ComboBoxListBox) {
            JComboBox comboBox = ((Swing_combobox.BasicModalSelectionUI.ComboBoxListBox) list).getComboBox();
            if (comboBox instanceof Swing_combobox) {
                adapter = ((Swing_combobox) comboBox).getComponentAdapter();
            }
            component = comboBox;
        }
        else if (list instanceof Swing_list) {
            adapter = ((Swing_list) list).getComponentAdapter();
            component = list;
        }
        else
            component = list;
        controller.setSelectionBackground(list.getSelectionBackground());
        controller.setSelectionForeground(list.getSelectionForeground());
        // Lists have one column, so column is always 0, and the cell is always installed as
        // enabled and visible.
        controller.installContext(adapter, component, object, row, 0, isSelected, cellHasFocus, true, true);
        // The controller can hide a cell, in which case its invisible component stands in.
        return isVisible() ? getRendererComponent() : getInvisibleRendererComponent();
    }

    public void doClick(Point mouse) {
        controller.doClick(mouse);

    }


    public void doRightClick(Point mouse) {
        controller.doRightClick(mouse);
    }

    public void doRollover(boolean enabled) {
        controller.doRollover(enabled);
    }

    public boolean hasRollover(Point mouse) {
        return controller.hasRollover(mouse);
    }

    public Component_adapter getComponentAdapter() {
        return controller.getComponentAdapter();
    }

    public JComponent getRendererComponent() {
        return controller.getRendererComponent();
    }

    public void installContext(Component_adapter adapter, JComponent component, Object object, int row, int column, boolean isSelected, boolean hasFocus, boolean enabled, boolean visible) {
        controller.installContext(adapter, component, object, row, column, isSelected, hasFocus, enabled, visible);
    }

    public void setSelectionBackground(Color c) {
        controller.setSelectionBackground(c);
    }

    public void setSelectionForeground(Color c) {
        controller.setSelectionForeground(c);
    }

    public JComponent getInvisibleRendererComponent() {
        return controller.getInvisibleRendererComponent();
    }

    public boolean isVisible() {
        return controller.isVisible();
    }

    public Color getSelectionBackground() {
        return controller.getSelectionBackground();
    }

    public Color getSelectionForeground() {
        return controller.getSelectionForeground();
    }

    public void setBackground(Color color) {
        controller.setBackground(color);
    }


    public void setForeground(Color color) {
        controller.setForeground(color);
    }

    public String getTooltipText() {
        return controller.getTooltipText();
    }

    public void setTooltipText(String text) {
        controller.setTooltipText(text);
    }
}
