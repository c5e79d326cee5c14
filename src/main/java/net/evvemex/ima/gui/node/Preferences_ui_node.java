/*
 * Adds to the preferences node a "Test" action that checks the configured SMTP account. The action
 * runs only when the SMTP email, plain temporary password, host and port are all non-empty. Its
 * background task encrypts the plain password into SMTPPassword, then tests connectivity with the
 * encrypted value. The result is written into Connection_type, Connected and Connection_error, and
 * the document is stored. When the task ends, on_progress_end re-renders the preferences so the
 * view shows the outcome.
 */
package net.evvemex.ima.gui.node;

import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.LogUtils;

import ima.controller.Mail_outgoing;
import ima.controller.Preferences;

import java.util.SortedSet;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.evvemex.crypt.EncryptionException;
import net.evvemex.crypt.String_encrypter;

import ixrerix.XML_element;

public class Preferences_ui_node extends IMA_ui_node {

	public Preferences_ui_node(Data_model_base.AbstractRecord n) {
		super(n);
	}

	public Preferences_ui_node(Preferences p) {
		super(p);
	}
	
	@Override
	protected SortedSet<Swing_action> create_actions() {
		SortedSet<Swing_action> actions = super.create_actions();
		//the first parameter of the constructor is the command, the second is the title of the button
		actions.add(new Preferences_handler("cmd_save_email_data","Test"));
		return actions;
	}
	
	@Override
	public boolean isActionPerNodeEnabled(final String action_command) {
		// This command acts on the preferences as a whole, so per-node execution is switched off
		// for it.
		if("cmd_save_email_data".equals(action_command)) {
				return false;
		}
		return super.isActionPerNodeEnabled(action_command);
	}
	
	@Override
	public Preferences domain_object() {
		return ( Preferences ) super.domain_object();
	}
	
	public class Preferences_handler extends UI_node_action_base implements Swing_progress_event_listener {
		
		Preferences_handler( final String command, final String name ) {
			this( command, name, UI_node_context.global_ui_node_context() );
		}
		
		Preferences_handler( final String command, final String name, final UI_node_context context ) {
			super( context );
			setName( name );
			setActionCommand( command );
		}
		
		@Override
		protected UI_node_action_base create_ui_node_action( final UI_node_context context ) {
			// The context copy keeps the command and the button title.
			return new Preferences_handler( getActionCommand(), getName(), context );
		}
		
		@Override
		public boolean doExecute() throws Throwable {
			Managed_document doc = Preferences_ui_node.this.getMNDocument();
			
			
			// If any of the four fields is empty, no test runs and the action still reports true.
			if(!doc.xpath_elem("/*/Email/Account/SMTPEmail").text().equals("") 
					&& !doc.xpath_elem("/*/Temp/Email/Account/SMTPPasswordPlain").text().equals("") 
					&& !doc.xpath_elem("/*/Email/Account/SMTPHost").text().equals("") 
					&& !doc.xpath_elem("/*/Email/Account/SMTPPort").text().equals("")) {
				
				
				Task_base testing_mails = new Task_base()  {
					
					protected void asyncExecution() {
						//write password and get new encrypted password
						String encrypted_password = write_email_password(doc);
						// On encryption failure a dialog has already been shown; no connectivity
						// test is made and nothing is stored.
						if(encrypted_password == null) {
							return;
						}
						
						get_connection(doc, encrypted_password);
							
					}	
					
				};
				
				// The listener registration is what triggers the re-render once the test has
				// finished.
				testing_mails.addProgressListener(this);
				testing_mails.setText("Verbinde zum E-Mail Server");
				new Progress_dialog( parent_app_window(), new Task[] { testing_mails } ).showPage();
				
			}
			return true;
		}

		/** The view shows the test's result (Connected, Connection_error) once it has run. */
		@Override
		public void on_progress_end(Progress_event_object event) {
			Preferences_ui_node.this.domain_object().render();
		}
	}
	
	/**
	 * Encrypts the plain temporary password into SMTPPassword. If encryption fails, a dialog is
	 * shown and null is returned.
	 */
	private String write_email_password(Managed_document document){
		//get email password as plain text and store it encrypted
		XML_element pw = document.xpath_elem("/*/Temp/Email/Account/SMTPPasswordPlain");
		String_encrypter enc = new String_encrypter();
		// The stored value is only a starting point; it is replaced whenever encryption succeeds,
		// and null is returned otherwise.
		String encrypted_string = document.xpath_text("/*/Email/Account/SMTPPassword");
		String plain_string = pw.text();
		try {
			encrypted_string = enc.encrypt(plain_string);
			document.xpath_elem("/*/Email/Account/SMTPPassword").setText(encrypted_string);
		}catch(EncryptionException e) {
			new Message_dialog("Fehler bei Passwortverschlüsselung",
								"Ihr Passwort konnte nicht verschlüsselt werden, bitte starten Sie das Programm neu.\n"
								+"Sollte das Problem weiterhin bestehen, kontaktieren Sie den technischen Support.",LogUtils.ERROR.intValue()).show();
			return null;
		}
		return encrypted_string;
	}
	
	/**
	 * connection[0] is the connection type, and connection[1] is "connected" or an error text. The
	 * error element is written on failure and cleared on success. A failing store is only printed.
	 */
	private void get_connection(Managed_document document, String password) {
		// The encrypted password, not the plain one, is passed to the connectivity test.
		String[] connection = new Mail_outgoing().test_connectivity(password);
		XML_element type = document.xpath_elem("/*/Email/Account/Connection_type");
		XML_element connected = document.xpath_elem("/*/Email/Account/Connected");
		XML_element error = document.xpath_elem("/*/Email/Account/Connection_error");
		
		type.setText(connection[0]);
		// Only the exact text "connected" counts as success; any other text is stored as the
		// error.
		if(connection[1].equals("connected")) {
			connected.setText("true");
			error.setText("");
		}else {
			connected.setText("false");
			error.setText(connection[1]);
		}
		try {
			// Stores the node's document, which in doExecute is the same document these elements
			// came from.
			getMNDocument().store(File_line.file_line("get_connection"));
		}catch(Managed_exception e ) {
			e.printStackTrace();
		}
	}
	
}
