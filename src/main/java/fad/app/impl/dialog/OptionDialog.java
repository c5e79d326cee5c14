/*
 * Message dialog whose view is an option page of radio choices; its finish action stays disabled
 * until an option is selected. createAlertMessagePage makes the view an OptionPage, which
 * getOptionPage casts back to, and show attaches the listener that toggles finish before showing
 * the page.
 */
package fad.app.impl.dialog;

import fad.app.IApplicationWindow;
import fad.app.page.Alert_message_view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A message dialog that lets the user pick one of several options.
 */
public class OptionDialog extends Message_dialog {

	public OptionDialog() {
		super();
		init();
	}

	public OptionDialog(IApplicationWindow parentWindow) {
		super(parentWindow);
		init();
	}

	public OptionDialog(String title, IApplicationWindow parentWindow, Message message) {
		super(title, parentWindow, message);
		init();
	}

	public OptionDialog(String title, IApplicationWindow parentWindow, String message, int messageType) {
		super(title, parentWindow, message, messageType);
		init();
	}

	public OptionDialog(String title, IApplicationWindow parentWindow, String message) {
		super(title, parentWindow, message);
		init();
	}

	public OptionDialog(String title, Message message) {
		super(title, message);
		init();
	}

	public OptionDialog(String title, String message, int messageType) {
		super(title, message, messageType);
		init();
	}

	public OptionDialog(String title, String message) {
		super(title, message);
		init();
	}

	/**
	 * Runs after the superclass constructor, which may already have created the page through
	 * setMessage; either way finish is disabled on that same page.
	 */
	private void init() {
		getAlertMessagePage().finish_action().setEnabled(false);
	}

	@Override
	protected Alert_message_view createAlertMessagePage() {
		OptionPage page=new OptionPage();
		page.setMessage(getMessage());
		return page;
	}
	private OptionPage listenedPage;

	@Override
	public void show(){
		// Re-enables finish whenever a selection exists. The listener is added once per option page.
		if (getOptionPage() != listenedPage) {
		listenedPage = getOptionPage();
		listenedPage.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e){
				// Each selection event from the radio group re-checks enablement; a null selection
				// keeps finish off.
				getAlertMessagePage().finish_action().setEnabled(getSelectedOption()!=null);
			}
		});
		}
		super.show();
	}
	public void addOption(String value, String label) {
		getOptionPage().addOption(value, label);
	}

	/**
	 * The cast holds because createAlertMessagePage here always returns an OptionPage.
	 */
	public OptionPage getOptionPage() {
		return (OptionPage) getAlertMessagePage();
	}

	public Object getSelectedOption() {
		return getOptionPage().getSelectedOption();
	}

	public void addActionListener(ActionListener listener) {
		getOptionPage().addActionListener(listener);
	}
}
