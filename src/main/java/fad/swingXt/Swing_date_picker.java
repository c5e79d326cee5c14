package fad.swingXt;

import fad.util.Assert;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.INDatePickerAddon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import fad.swingXt.plaf.INDatePickerUI;
import fad.swingXt.plaf.basic.BasicINDatePickerUI;

/**
 * A date field with a button that opens a calendar. Its look and feel ("DatePickerUI") puts the
 * editor and the button in; action listeners hear each date that is set or entered.
 */
public class Swing_date_picker extends JComponent {

	private static final long serialVersionUID = 1L;
	public static final String UI_CLASS_ID = "DatePickerUI";

	static {
		// registers the date picker ui addon to the ui addon registry
		try {
			Swing_laf_addon_registry.put_addon(new INDatePickerAddon());
		} catch (RuntimeException e) {
			Assert.debug(e);
		}
	}

	private Swing_formatted_text_field editor;
	private final ActionListener editorListener = e -> fire_action("dateEntered");

	public Swing_date_picker() {
		super();
		updateUI();
	}

	public Swing_date_picker(Date date) {
		this();
		setDate(date);
	}

	@Override
	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	/** The look and feel's picker UI, the basic one where none is installed. */
	@Override
	public void updateUI() {
		ComponentUI ui = UIManager.get(UI_CLASS_ID) != null ? UIManager.getUI(this) : null;
		setUI(ui != null ? (INDatePickerUI) ui : new BasicINDatePickerUI());
	}

	public void setUI(INDatePickerUI ui) {
		super.setUI(ui);
	}

	public Swing_formatted_text_field getEditor() {
		return editor;
	}

	public void setEditor(Swing_formatted_text_field editor) {
		Swing_formatted_text_field old = this.editor;
		if (old != null)
			old.removeActionListener(editorListener);
		this.editor = editor;
		if (editor != null)
			editor.addActionListener(editorListener);
		firePropertyChange("editor", old, editor);
	}

	/** The date in the editor; null when it holds none. */
	public Date getDate() {
		if (editor == null)
			return null;
		try {
			editor.commitEdit();
		} catch (java.text.ParseException e) {
			// the text is not a date: the last valid value counts
		}
		Object v = editor.getValue();
		return v instanceof Date ? (Date) v : null;
	}

	public void setDate(Date date) {
		Date old = getDate();
		if (editor != null)
			editor.setValue(date);
		firePropertyChange("date", old, date);
		fire_action("dateSelected");
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	private void fire_action(String command) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}
}
