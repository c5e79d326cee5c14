/*
 * Application dialog that shows the history page under the page id "idaPage", also accepts a
 * "cmd_call_external" action, and sends the window-closing event to the dialog's own close(). Each
 * constructor calls init() after the superclass constructor, so the page id, page class and title
 * template are set the same way whatever the parent type.
 */
package net.evvemex.ida.gui;

import fad.app.impl.dialog.Application_dialog;
import fad.swingXt.dialog.ButtonAreaDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class IDADialog extends Application_dialog {

	public static final String ID = "idaDialog";
	private String id = null;
	
	public IDADialog(Dialog parent) {

		super(parent);
		init();
	}

	public IDADialog(Window owner) {
		super(owner);
		init();
	}

	public IDADialog(JFrame parent) {
		super(parent);
		init();
	}

	@Override
	public String getId() {

		// Falls back to the shared ID until setId stores a non-null value; setId(null) brings the
		// fallback back.
		return id == null ? ID : id;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public boolean hasAction(String action) {
		if("cmd_call_external".equals(action)) {
			
			return true;
		}
		return super.hasAction(action);
	}
	
	@Override
	protected Container configureWindowControl(Container dialog) {
		
		super.configureWindowControl(dialog);
		
		// Only a ButtonAreaDialog gets the hidden title area and the close handling; any other
		// container is returned with just the superclass configuration.
		if(dialog instanceof ButtonAreaDialog) {
			final ButtonAreaDialog idaDialog = (ButtonAreaDialog) dialog;
			
			idaDialog.setTitleAreaVisible(false);
			
			// closing is handled by the listener below
			idaDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			idaDialog.addWindowListener(new WindowAdapter() {
				
				@Override
				public void windowClosing(WindowEvent event) {

					close();
				}
			});
		}
		
		return dialog;
	}
	
	private void init() {
	
		setApplicationPageId("idaPage");

		setPageClass(IDAHistoryPage.class);

		getWindowConfigurer().setTitle("%s");
	}
}
