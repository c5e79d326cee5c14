/*
 * Registers itself with Error_support when constructed and turns each reported error into
 * feedback. error_occurred descends to the innermost cause, and handle_error either logs it when
 * no display exists or picks one presentation: a mapped view page, the exception's own message, a
 * network message, or a permission-gated stack trace dialog. Every dialog is built inside
 * SwingUtilities.invokeLater, so it runs on the Swing event thread.
 */
package net.evvemex.ima;

import fad.app.IViewDescriptor;
import fad.app.error.ErrorEvent;
import fad.app.error.ErrorInfo;
import fad.app.error.Error_listener;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Error_dialog;
import fad.app.impl.dialog.Exception_to_view_mapping;
import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Message_supplier;
import fad.app.page.SingleViewPageDescriptor;
import fad.util.Assert;
import fad.util.SystemUtil;

import ima.controller.IMA_sync_preferences;
import ima.license.IMA_license;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Optional;

import javax.swing.SwingUtilities;

public class IMA_swing_error_listener implements Error_listener {

	private LinkedHashSet<String> errors = new LinkedHashSet<>();

	public IMA_swing_error_listener() {
		Error_support.addErrorListener(this);
	}

	/**
	 *
	 * @param root_error the exception
	 * @param exception the exception
	 */
	private void handle_error(Throwable root_error, Throwable exception) {

		// The trace is rendered once here, so the headless log and the fallback dialog show the
		// same text and the lambda captures a finished string.
		StringWriter stringWriter = new StringWriter();
		exception.printStackTrace(new PrintWriter(stringWriter));
		String stack_trace = stringWriter.toString();

		// Wenn wir header-less sind, einfach loggen und gut is.
		if (GraphicsEnvironment.isHeadless()) {
			Assert.debug(stack_trace);
			return;
		}

		if (show_view(exception)) {
			return;
		}

		if ((exception instanceof Message_supplier) && (((Message_supplier) exception).message() != null)) {
			SwingUtilities.invokeLater(() -> show_message((Message_supplier) exception));
		} else {

			// The exception arriving here never has a cause, because error_occured stops at the
			// innermost one, so this lookup examines only the exception itself.
			Optional<Message_supplier> message_supplier = cause_to_message_supplier(exception);
			if (message_supplier.isPresent()) {
				SwingUtilities.invokeLater(() -> show_message(message_supplier.get()));
			} else {
				SwingUtilities.invokeLater(() -> show_stack(stack_trace));

			}

		}

	}

	private boolean show_view(Throwable exception) {
		Optional<IViewDescriptor> view = Exception_to_view_mapping.view_for(exception);
		if (!view.isPresent()) {
			return false;
		}
		Message message = null;

		if (exception instanceof Message_supplier) {
			message = ((Message_supplier) exception).message();
		}

		// Copied to a final local because message is reassigned above, and the lambda may capture
		// only effectively final variables.
		final Message dialog_message = message;

		SwingUtilities.invokeLater(() -> {
			SingleViewPageDescriptor page_descriptor = new SingleViewPageDescriptor();
			page_descriptor.setViewDescriptor(view.get());

			Message_dialog d = new Message_dialog();

			if (dialog_message != null) {
				d.setMessage(dialog_message);
			}

			d.getDialog().setButtonBarSeparatorVisible(false);
			d.showPage(page_descriptor);
		});

		return true;
	}

	/**
	 * Walks getCause() recursively and returns the first matching network message, or empty once
	 * the chain ends. For example, a RuntimeException wrapping an UnknownHostException yields the
	 * no-connection message, while a SocketException without "unreachable" in its text is passed
	 * over.
	 */
	public Optional<Message_supplier> cause_to_message_supplier(Throwable cause) {
		if (cause == null) {
			return Optional.empty();
		}

		if ((cause instanceof UnknownHostException) || ((cause instanceof SocketException) && cause.getMessage() != null && cause.getMessage().contains("unreachable"))) { //$NON-NLS-1$
			return Optional.of(() -> new Message("Keine Internet-Verbindung\nEs besteht keine Internet-Verbindung. Ohne Internet-Verbindung kann die Aktion nicht ausgef\u00fchrt werden"));
		}
		if (cause instanceof SocketTimeoutException) {
			return Optional.of(() -> new Message("Problem mit der Internet-Verbindung\nEs besteht ein Problem mit der Internet-Verbindung. Gegebenenfalls die Aktion zu einem sp\u00e4teren Zeitpunkt wiederholen"));

		} else {
			return cause_to_message_supplier(cause.getCause());
		}
	}

	private void show_message(Message_supplier supplier) {
		Message m = supplier.message();

		Message_dialog md = new Message_dialog(m.caption(), m);
		md.showPage();
	}

	private void show_stack(String stack_trace) {
		Assert.debug(stack_trace);

		IMA_license ima_license = IMA_license.ima_license();
		IMA_sync_preferences ima_sync_preferences = IMA_sync_preferences.ima_sync_preferences();
		// When none of the four conditions holds, the trace is only logged and no dialog appears.
		boolean has_permission = SystemUtil.IDE_MODE ||	Application.isDebugMode("dev") ||
				(ima_license != null && (ima_license.has_permission("imadev") || ima_license.has_permission("support"))) 
				|| ima_sync_preferences.has_license_developer();
		if (!has_permission) {
			return;
		}

		String summary = "Es ist ein technischer Fehler aufgetreten\n" + "Es ist ein technischer Fehler aufgetreten. Bitte wenden Sie sich an den Hersteller";

		ErrorInfo ei = new ErrorInfo(summary);
		ei.setDetailedErrorMessage(stack_trace);

		Error_dialog dialog = new Error_dialog(ei);
		dialog.show();
	}

	/**
	 * Recurses with the same root_error until getCause() returns null. For A caused by B caused by
	 * C, handle_error receives A and C.
	 */
	private void error_occured(Throwable root_error, Throwable exception) {
		Throwable cause = exception.getCause();

		if (cause == null) {
			handle_error(root_error, exception);
		} else {
			error_occured(root_error, cause);
		}
	}
	@Override
	public void error_occurred(ErrorEvent event) {
		error_occured(event.getThrowable(), event.getThrowable());
	}

}
