package fad.swingXt.plaf.osx;

import fad.swingXt.Swing;
import fad.swingXt.Swing_formatted_text_field;
import fad.swingXt.plaf.basic.BasicINDatePickerUI;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

public class OSXDatePickerUI extends BasicINDatePickerUI {

	//============================= CLASS METHODS ================================
	
    public static ComponentUI createUI(JComponent c) {
        // A new instance is returned per component, because the UI holds per-picker state such as
        // datePicker and popupButton.
        return new OSXDatePickerUI();
    }
	
	//========================================================================
	
    @Override
    protected LayoutManager createLayoutManager() {
        return new BorderLayout(Swing.default_hgap(), Swing.default_vgap());
    }
    
    @Override
    protected void installComponents() {        
        // The datepicker itself is not focusable.
        datePicker.setFocusable(false);

        // Set up editor and add to datepicker.
        Swing_formatted_text_field editor = datePicker.getEditor();
        // Only a missing or UIResource editor is replaced, so an editor set by the application is
        // kept.
        if (editor == null || editor instanceof UIResource)
            datePicker.setEditor(createEditor());
        // The editor takes the CENTER of the BorderLayout and so gets all width the button leaves.
        datePicker.add(datePicker.getEditor(), BorderLayout.CENTER);
        
        // Set up popup button and add to datepicker.
        popupButton = createPopupButton();
        if (popupButton != null) {
            // Give the popup button the same "doNotCancelPopup" property
            // that a default combo box has.
            JComboBox comboBox = new JComboBox();
            // Read from a fresh combo box so the value matches what the look and feel installs. It
            // may be null.
            Object isTableCellEditor = comboBox.getClientProperty("doNotCancelPopup");
            popupButton.putClientProperty("doNotCancelPopup", isTableCellEditor);
            datePicker.add(popupButton, BorderLayout.EAST);
        }
    }

    /**
     * Sets the number of columns of the given editor.
     * @param editor {@code Swing_formatted_text_field} to configure
     */
    @Override
    protected void configure_editor(Swing_formatted_text_field editor) {
        // getInt yields 0 when the key is absent.
        int columns = UIManager.getInt("INDatePicker.numColumns");
        editor.setColumns(columns);
    }

	
}
