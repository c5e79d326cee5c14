/*
 * Installs the UI of a Swing_date_picker: a BorderLayout with the formatted date editor in the
 * center and a popup button to the east, whose listener toggles a JPopupMenu holding a JCalendar.
 * installUI sets the datePicker field that installComponents and the popup code read, so it has to
 * run first. uninstallUI hides the popup, removes the children and clears the fields.
 */
package fad.swingXt.plaf.basic;

import fad.swingXt.Swing_date_picker;
import fad.swingXt.Swing_formatted_text_field;
import fad.swingXt.calendar.DateSpan;
import fad.swingXt.calendar.INDatePickerFormatFactory;
import fad.swingXt.calendar.JCalendar;
import fad.swingXt.plaf.INDatePickerUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

/**
 * The date picker's UI: a date editor with a button beside it that opens a calendar under the
 * picker. A day chosen in the calendar becomes the picker's date and closes the calendar.
 */
public class BasicINDatePickerUI extends INDatePickerUI {

	protected Swing_date_picker datePicker;
	protected JButton popupButton;
	/**
	 * The calendar popup last shown, or null before the first press and after uninstallUI.
	 */
	private JPopupMenu popup;

	/**
	 * An editor that the UI made, and replaces when the look and feel changes.
	 */
	private static class EditorUIResource extends Swing_formatted_text_field implements UIResource {
		EditorUIResource() {
			super(new INDatePickerFormatFactory());
		}
	}

	public static ComponentUI createUI(JComponent c) {
		return new BasicINDatePickerUI();
	}

	@Override
	public void installUI(JComponent c) {
		datePicker = (Swing_date_picker) c;
		datePicker.setLayout(createLayoutManager());
		LookAndFeel.installBorder(datePicker, "INDatePicker.border");
		installComponents();
	}

	@Override
	public void uninstallUI(JComponent c) {
		if (popup != null) {
			popup.setVisible(false);
			popup = null;
		}
		datePicker.removeAll();
		// Only a border the look and feel installed is removed; one the application set stays.
		if (datePicker.getBorder() instanceof UIResource) {
			datePicker.setBorder(null);
		}
		popupButton = null;
		datePicker = null;
	}

	protected LayoutManager createLayoutManager() {
		return new BorderLayout();
	}

	protected void installComponents() {
		Swing_formatted_text_field editor = datePicker.getEditor();
		// An editor the application set is kept, while a missing one or one from an earlier UI is
		// replaced.
		if (editor == null || editor instanceof UIResource) {
			datePicker.setEditor(createEditor());
		}
		datePicker.add(datePicker.getEditor(), BorderLayout.CENTER);
		popupButton = createPopupButton();
		if (popupButton != null) {
			datePicker.add(popupButton, BorderLayout.EAST);
		}
	}

	protected Swing_formatted_text_field createEditor() {
		Swing_formatted_text_field editor = new EditorUIResource();
		editor.setBorder(null);
		configure_editor(editor);
		return editor;
	}

	/**
	 * Sets the editor's columns from INDatePicker.numColumns.
	 */
	protected void configure_editor(Swing_formatted_text_field editor) {
		int columns = UIManager.getInt("INDatePicker.numColumns");
		// UIManager.getInt gives 0 for a missing key, which leaves the editor's own column count.
		if (columns > 0) {
			editor.setColumns(columns);
		}
	}

	protected JButton createPopupButton() {
		Icon icon = UIManager.getIcon("INDatePicker.arrowDown.image");
		JButton button = icon == null ? new JButton("...") : new JButton(icon);
		button.setBorder(UIManager.getBorder("INDatePicker.buttonBorder"));
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.addActionListener(e -> toggle_popup());
		return button;
	}

	private void toggle_popup() {
		// A press while the calendar shows only closes it; otherwise a new calendar is built,
		// starting at the picker's date or at today when that date is null.
		if (popup != null && popup.isVisible()) {
			popup.setVisible(false);
			return;
		}
		Date date = datePicker.getDate();
		final JCalendar calendar = new JCalendar(date == null ? new Date() : date);
		calendar.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		Dimension size = calendar.getMinimumSize();
		// Adds 10 pixels on each axis, so a minimum of 200x150 becomes 210x160.
		calendar.setPreferredSize(new Dimension(size.width + 10, size.height + 10));
		calendar.addActionListener(e -> {
			// Only the select command closes the popup, and it sets the date only when a span is
			// selected.
			if (JCalendar.ACTION_SELECT.equals(e.getActionCommand())) {
				DateSpan span = calendar.getSelectedDateSpan();
				if (span != null) {
					datePicker.setDate(span.getStartAsDate());
				}
				popup.setVisible(false);
			}
		});
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		popup.add(calendar, BorderLayout.CENTER);
		// Shown at x 0 and y equal to the picker's height, right below the picker's left edge.
		popup.show(datePicker, 0, datePicker.getHeight());
	}
}
