/*
 * Preferences_ui is the UI document for the preferences model. It installs a transformation
 * listener on the model when it is built and removes it in dispose, so the listener lives exactly
 * as long as this UI. The listener re-renders only while the model's rerender flag is set. The
 * password actions write welcome and password values into the model and then re-transform.
 * license() either re-transforms right away or runs a license task in a progress dialog on the
 * Swing thread, re-transforming when that task ends.
 */
package ima.controller;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.task.Task;

import ima.history.IMA_ui_history_mgr;
import ima.license.IMA_license;
import ima.license.IMA_license_task;

import java.util.HashMap;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Preferences_ui  extends IMA_ui_document {
	
	private final IMA_preferences_transformation_event_handler event_handler = new IMA_preferences_transformation_event_handler(this);

	public Preferences_ui(String id, Managed_ui_document parent, Managed_document model_document, IMA_ui_history_mgr history_manager) throws Managed_exception{
		super(id, parent, model_document, history_manager);
		// This registration is paired with remove_listener in dispose; skipping dispose leaves the
		// handler attached to the shared model.
		model_document.install_listener(event_handler);
	}
	
	public void license() {
		if (!IMA_license.ima_license().check_license()) {
			// open license dialog
			IMA_license_task license_task = new IMA_license_task(false) {
				@Override
				protected void postExecution(final boolean success) {
					super.postExecution(success);
					// The UI is re-transformed after the task whatever its success value.
					Preferences_ui.this.transform(true);
				}
			};
			// The license task takes its login and password from the model's Temp area.
			String login = model_document().xpath_val("/*/Temp/Username");
			String password = model_document().xpath_val("/*/Temp/Password");
			license_task.current_login(login);
			license_task.current_password(password);
			license_task.key_exchange(true);
			// The progress dialog is built later on the Swing event thread, against whichever
			// window is active at that moment.
			Swing.invoke_later(() -> {
				IApplicationWindow window =  Application.getActiveWindow();
					new Progress_dialog(window, new Task [] {license_task}).showPage();
			}
			);
		} else {
			this.transform(true);
		}
	}
	
	private void execute_close_command(Object source) {
		// The close command runs later on the event thread, and any Throwable it raises is
		// rethrown unchecked.
		Swing.invoke_later(() -> {
			try {
				Action_dispatcher.getInstance().execute("cmd_close", new HashMap<String, Object>(), source);
			} catch (Throwable error) {
				throw new RuntimeException(error);
			}
		});
	}

		
	public void define_no_password() {
		// The model is switched to RICH before its values are written.
		model_document().turn_into(Managed_document.StateType.RICH);
		set_model_value("/*/Welcome_confirmed", "yes");
		set_model_value("/*/Use_Password", "no");
		set_model_value("/*/Password", "");
		transform(true);
	}
	
	public void define_password() {
		model_document().turn_into(Managed_document.StateType.RICH);
		set_model_value("/*/Welcome_confirmed", "yes");
		set_model_value("/*/Use_Password", "yes");
		set_model_value("/*/Temp/Password1", "");
		this.transform(true);
	}
	
	/**
	 * Free dynamically allocated resources.
	 */
	@Override
	public void dispose() {
		super.dispose();
		model_document().remove_listener(event_handler);
	}
	
	protected static class IMA_preferences_transformation_event_handler extends Managed_ui_document.IMA_transformation_event_handler_base<Preferences_ui> {

		IMA_preferences_transformation_event_handler(Preferences_ui owner) {
			super(owner);
		}

		@Override
		protected boolean transform_ui_document(Abstract_document ui_document) {
			// Returning the model's rerender flag means only Preferences.render() makes this UI
			// re-render.
			return ((Preferences) ui_document.model_document()).rerender;
		}
		
	}
}
