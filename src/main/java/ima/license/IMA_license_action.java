/*
 * UI action that runs the license task with the login and password from its parameters, then shows
 * the update dialog and re-transforms the parent UI document. When the task reports a login
 * failure or a required key exchange, doExecute records this, and postExecution opens a Login
 * dialog on the event thread. The entered credentials are added to a copy of the parameters and
 * the action executes again, repeating until success or cancel.
 */
package ima.license;

import fad.app.impl.Application;
import fad.app.impl.dialog.Login_dialog;
import fad.messaging.Key_exchange_required;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import galteza.text.Strings;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.IMA_app_advisor;

public class IMA_license_action extends Managed_abstract_action {

	private static Login_dialog dlg = null;

	/**
	 * Null until the first doExecute; after that, empty when no "login" parameter is set.
	 */
	Optional<String> login = null;

	Optional<String> password = null;

	/**
	 * Shown in the next Login dialog. It is kept when a later exception has no message, and
	 * cleared on success or cancel.
	 */
	Optional<String> error_msg = Optional.empty();

	public IMA_license_action() {
		super("cmd_license");
		setAsyncExecutionEnabled(true);
	}

	@Override
	protected String task_id() {
		return IMA_license_task.ID;
	}

	private boolean key_exchange_required = false;

	@Override
	protected void postExecution() {
		try {
			if (key_exchange_required) {

				Map<Object, Object> params = new HashMap<Object, Object>();
				params.putAll(getParameters());

				Window evt_source = (Window) params.get("__window_source__");

				EventQueue.invokeLater(() -> {

					Login_dialog login_dialog;
					if (error_msg.isPresent()) {
						login_dialog = new Login_dialog(window_manager().getAppWindow(evt_source),
								error_msg.get());
					} else
						login_dialog = new Login_dialog(window_manager().getAppWindow(evt_source));

					if (login.isPresent())
						login_dialog.setLoginName(login.get());

					login_dialog.showPage();
					// Cancelling ends the retry loop and clears the pending message.
					if (login_dialog.isDialogCancelled()) {

						error_msg = Optional.empty();
						return;
					}

					params.put("login", login_dialog.getLoginName());
					params.put("password", login_dialog.getPassword());

					try {
						execute(params);
					} catch (Throwable ex) {
						throw new RuntimeException(ex);
					}
				});

			}
		} finally {
			super.postExecution();
		}
	}

	private IMA_license_task license_task;

	private int license_task_count = 0;

	@Override
	protected boolean doExecute() throws Throwable {
		try {
			start_progress(-1, -1, this);

			// A task is created only when none exists and shares this action's progress and
			// message helpers, with its own asynchronous mode off. A call that finds a task reuses
			// it and raises the count, and finally releases the task only when the count is 1.
			if (license_task == null) {
				license_task = new IMA_license_task(true);
				license_task.progress_source_helper(progressSourceHelper());
				license_task.messageSourceHelper(messageSourceHelper());
				license_task.setAsynchronousEnabled(false);
				license_task_count = 1;
			} else
				license_task_count++;

			license_task.key_exchange(true);

			license_task.getParameters().putAll(getParameters());

			try {
				// A non-String parameter fails the cast, and both values then become empty rather
				// than absent.
				login = Optional.ofNullable((String) getParameter("login"));
				password = Optional.ofNullable((String) getParameter("password"));
			} catch (Exception ex) {
				login = Optional.ofNullable("");
				password = Optional.ofNullable("");
			}

			// "show" starts the task without a login and is removed from this action's parameters,
			// so a retry built from them in postExecution no longer carries it.
			if (Optional.ofNullable((String) getParameter("show")).isPresent()) {
				license_task.current_login(null);
				removeParameter("show");
			} else if (login.isPresent()) {
				license_task.current_login(login.get());
			} else
				license_task.current_login(null);

			if (password.isPresent()) {
				license_task.current_password(password.get());
			}

			license_task.asyncExecution();

			((IMA_app_advisor) Application.app_advisor()).show_update_dialog();

			((Managed_ui_document) parent_ui_document().get()).transform(true);
			key_exchange_required = false;
			error_msg = Optional.empty();
			return true;

		} catch (IMA_license_task.LoginException | Key_exchange_required ex) {
			// This flag alone makes postExecution open the Login dialog.
			key_exchange_required = true;
			if (!Strings.nullToEmpty(ex.getMessage()).isEmpty())
				error_msg = Optional.ofNullable(ex.getMessage());
			return false;
		} finally {
			end_progress(this);
			if (license_task_count == 1) {
				license_task = null;
			}
		}
	}
}
