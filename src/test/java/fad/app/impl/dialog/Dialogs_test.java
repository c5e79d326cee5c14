package fad.app.impl.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fad.app.error.ErrorInfo;
import fad.app.error.Error_listener;
import fad.app.error.Error_support;
import fad.app.impl.Test_application;
import fad.messaging.IMA_msg_error;
import fad.pgp.PGP_error;
import fad.swingXt.task.Task_base;
import fad.timemachine.RevisionNotFoundException;
import fad.util.LogUtils;

import java.awt.Dialog;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ima.controller.Mail;

import managed_data.Incomplete_document_error;
import managed_data.Incomplete_document_view;
import managed_data.print.IDAPrintException;

import net.evvemex.ima.gui.action.Mail_delivery_exception;
import net.evvemex.ima.gui.action.Mail_delivery_exception_view;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dialogs shown and answered by code (needs a display: run under Xvfb with HEADLESS=false).
 */
public class Dialogs_test {

	interface Edt_step {
		void run() throws Throwable;
	}

	/** Runs the step on the event thread and hands its failure on. */
	private static void on_edt(Edt_step step) throws Throwable {
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	@BeforeClass
	public static void start() throws Exception {
		Test_application.start();
	}

	@Test
	public void confirm_dialog_declined() throws Throwable {
		on_edt(() -> {
			ConfirmDialog dialog = new ConfirmDialog("Frage", "Dokumente laden?\nSollen die Dokumente geladen werden?");
			Dialog_answer answer = Dialog_answer.when_shown(d -> Dialog_answer.click(d, "Abbrechen"));
			dialog.show();
			answer.check();
			assertTrue(dialog.isDialogCancelled());
			assertEquals("cmd_cancel", dialog.getLastActionCommand());
		});
	}

	@Test
	public void option_dialog_returns_the_chosen_option() throws Throwable {
		on_edt(() -> {
			OptionDialog dialog = new OptionDialog("Auswahl", "Format\nIn welchem Format?");
			dialog.addOption("pdf", "PDF");
			dialog.addOption("xls", "Excel");
			Dialog_answer answer = Dialog_answer.when_shown(d -> {
				// OK is enabled only once an option is chosen
				assertFalse(dialog.getAlertMessagePage().finish_action().isEnabled());
				Dialog_answer.button(d, JRadioButton.class, "Excel").doClick();
				Dialog_answer.click(d, "OK");
			});
			dialog.show();
			answer.check();
			assertFalse(dialog.isDialogCancelled());
			assertEquals("xls", dialog.getSelectedOption());
		});
	}

	@Test
	public void progress_dialog_closes_when_its_task_ends() throws Throwable {
		AtomicBoolean ran = new AtomicBoolean();
		Task_base task = new Task_base("Berechnung") {
			@Override
			protected void asyncExecution() {
				ran.set(true);
			}
		};
		on_edt(() -> {
			Progress_dialog dialog = new Progress_dialog(task);
			show_guarded(dialog);
			assertTrue(ran.get());
			assertFalse(dialog.isDialogCancelled());
			assertFalse(dialog.getComponent().isDisplayable());
		});
	}

	/// shows the progress dialog; should it stay open, it is cancelled so the test fails instead of hanging
	private static void show_guarded(Progress_dialog dialog) {
		Timer guard = new Timer(20000, event -> dialog.cancel());
		guard.setRepeats(false);
		guard.start();
		dialog.show();
		guard.stop();
	}

	@Test
	public void progress_dialog_closes_when_its_task_fails_without_an_error_page() throws Throwable {
		// a failure with no view and no message of its own (a service that can't be reached)
		Task_base task = new Task_base("Status") {
			@Override
			protected void asyncExecution() throws Throwable {
				throw new java.io.IOException("Connection refused");
			}
		};
		on_edt(() -> {
			Progress_dialog dialog = new Progress_dialog(task);
			show_guarded(dialog);
			assertNotNull(task.getException());
			assertFalse(dialog.isDialogCancelled());
			assertFalse(dialog.getComponent().isDisplayable());
		});
	}

	@Test
	public void progress_dialog_keeps_the_error_page_of_its_failed_task_until_ok() throws Throwable {
		// as IMA_app_advisor maps it (a bulk mail's mail without an address, Bulk_mail_ui_node)
		Exception_to_view_mapping.exception_to_view(Incomplete_document_error.class, Incomplete_document_view.class);
		String shown = error_page_until_ok(new Incomplete_document_error(null));
		assertTrue(shown, shown.contains("<b>Dokument unvollst"));
	}

	@Test
	public void progress_dialog_names_the_cause_of_each_failed_mail_above_its_ok_button() throws Throwable {
		// as IMA_app_advisor maps it; "Übertragung senden" behind the check: a message the broker has no keys
		// to encrypt, a Maklervollmacht without its file (its path wider than the dialog)
		Exception_to_view_mapping.exception_to_view(Mail_delivery_exception.class, Mail_delivery_exception_view.class);
		Map<Mail, Exception> failed = new LinkedHashMap<>();
		failed.put(mail("HR-2026-0815"), new IMA_msg_error("CRYPT_ERROR", null, new PGP_error("no keys available")));
		failed.put(mail("KFZ-2026-4711"), new IDAPrintException(null, null, new IDAPrintException(null, null, new RevisionNotFoundException(
			"Revision '/tmp/home/.evvemex/ima/db/timemachine/ext.pdf/$db$/ima$/Docu/ment/$100/0+46/8863/d0,-1'\n doesn't exist.", null, -1))));
		String shown = error_page_until_ok(new Mail_delivery_exception(failed)).replaceAll("\\s+", " ");
		assertTrue(shown, shown.contains("<br>HR-2026-0815: no keys available<br>KFZ-2026-4711: Revision '/tmp/"));
	}

	/** The page a progress dialog shows for its task's failure, its OK within the dialog; the dialog closes on OK only. */
	private static String error_page_until_ok(Throwable failure) throws Throwable {
		Task_base task = new Task_base("E-Mails versenden") {
			@Override
			protected void asyncExecution() throws Throwable {
				throw failure;
			}
		};
		AtomicReference<String> shown = new AtomicReference<>();
		AtomicReference<Dialog_answer> answer = new AtomicReference<>();
		Consumer<Dialog> step = new Consumer<>() {
			@Override
			public void accept(Dialog d) {
				JEditorPane page = Dialog_answer.find(d, JEditorPane.class, p -> true);
				if (page == null) {
					// still the progress page: answered once the page of the failure shows
					answer.set(Dialog_answer.when_shown(this));
					return;
				}
				shown.set(page.getText());
				JButton ok = Dialog_answer.button(d, JButton.class, "OK");
				assertTrue(SwingUtilities.convertPoint(ok, ok.getWidth(), ok.getHeight(), d).x <= d.getWidth());
				Dialog_answer.click(d, "OK");
			}
		};
		answer.set(Dialog_answer.when_shown(step));
		on_edt(() -> {
			Progress_dialog dialog = new Progress_dialog(task);
			show_guarded(dialog);
			answer.get().check();
			assertNotNull("the error page was shown", shown.get());
			assertFalse(dialog.isDialogCancelled());
			assertFalse(dialog.getComponent().isDisplayable());
		});
		return shown.get();
	}

	private static Mail mail(String description) {
		return new Mail() {
			@Override
			public String description() {
				return description;
			}
		};
	}

	@Test
	public void login_dialog_hands_on_name_and_password() throws Throwable {
		on_edt(() -> {
			Login_dialog dialog = new Login_dialog(null, "Anmeldung fehlgeschlagen");
			dialog.setLoginName("mueller", true);
			Dialog_answer answer = Dialog_answer.when_shown(d -> {
				assertEquals("mueller", Dialog_answer.find(d, JTextField.class, f -> !(f instanceof JPasswordField)).getText());
				JPasswordField password = Dialog_answer.find(d, JPasswordField.class, f -> true);
				// sized with its fields and buttons in: none is cut off
				for (JComponent c : new JComponent[] {password, Dialog_answer.button(d, JButton.class, "Anmelden")})
					assertTrue(SwingUtilities.convertPoint(c, 0, c.getHeight(), d).y <= d.getHeight());
				password.setText("geheim");
				Dialog_answer.click(d, "Anmelden");
			});
			dialog.showPage();
			answer.check();
			assertFalse(dialog.isDialogCancelled());
			assertEquals("mueller", dialog.getLoginName());
			assertEquals("geheim", dialog.getPassword());
		});
	}

	@Test
	public void message_written_in_html_shows_whole() throws Throwable {
		on_edt(() -> {
			// as IDACheckTimemachine writes its result: words in bold, lines broken by tags
			Message_dialog dialog = new Message_dialog("Timemachine-Check Ergebnis:", "<b>Dokumente: </b> 5<br/><b>davon auf Papers: </b> 0<br/>"
				+ "<b>Revisionen: </b> 3<br/><b>mit Dokument: </b> 3<br/><b>vermisst: </b> 0", LogUtils.INFO_INT);
			Dialog_answer answer = Dialog_answer.when_shown(d -> {
				String shown = Dialog_answer.find(d, JEditorPane.class, p -> true).getText();
				assertTrue(shown, shown.contains("<b>Revisionen: </b>") && !shown.contains("&lt;"));
				// sized with the whole message in: the button below it is not cut off
				JButton ok = Dialog_answer.button(d, JButton.class, "OK");
				assertTrue(SwingUtilities.convertPoint(ok, 0, ok.getHeight(), d).y <= d.getHeight());
				Dialog_answer.click(d, "OK");
			});
			dialog.show();
			answer.check();
		});
	}

	@Test
	public void message_with_a_long_title_shows_its_button() throws Throwable {
		on_edt(() -> {
			// as Fonds_redeploy_action tells of customers it failed for
			Message_dialog dialog = new Message_dialog();
			dialog.setTitle("Vorgang konnte nicht f\u00fcr alle Kunden erfolgreich ausgef\u00fchrt werden");
			dialog.setMessage("F\u00fcr nicht alle Kunden konnte die Dokumentation erzeugt werden.\nAnhand des Fehlerprotokolls k\u00f6nnen diese Kunden bearbeitet werden.");
			Dialog_answer answer = Dialog_answer.when_shown(d -> {
				JButton ok = Dialog_answer.button(d, JButton.class, "OK");
				assertTrue(SwingUtilities.convertPoint(ok, ok.getWidth(), ok.getHeight(), d).x <= d.getWidth());
				Dialog_answer.click(d, "OK");
			});
			dialog.show();
			answer.check();
		});
	}

	@Test
	public void error_reported_through_error_support_shows_error_dialog() throws Throwable {
		CompletableFuture<Throwable> reported = new CompletableFuture<>();
		Error_listener listener = event -> reported.complete(event.getThrowable());
		Error_support.addErrorListener(listener);
		try {
			// a failure in an event handler reaches Error_support through its event queue
			IllegalStateException failure = new IllegalStateException("Speichern fehlgeschlagen");
			SwingUtilities.invokeLater(() -> { throw failure; });
			assertEquals(failure, reported.get(10, TimeUnit.SECONDS));
		} finally {
			// on the event thread, where Error_support hands the listeners the error
			on_edt(() -> Error_support.removeErrorListener(listener));
		}

		StringWriter trace = new StringWriter();
		reported.get().printStackTrace(new PrintWriter(trace));
		ErrorInfo info = new ErrorInfo("Technischer Fehler\nEs ist ein technischer Fehler aufgetreten.");
		info.setDetailedErrorMessage(trace.toString());
		on_edt(() -> {
			Error_dialog dialog = new Error_dialog(info);
			Dialog_answer answer = Dialog_answer.when_shown(d -> {
				assertEquals("Technischer Fehler", d.getTitle());
				// the details area holds the stack trace
				assertNotNull(Dialog_answer.find(d, JTextArea.class, a -> a.getText().contains("Speichern fehlgeschlagen")));
				Dialog_answer.click(d, "OK");
			});
			dialog.show();
			answer.check();
			assertEquals("cmd_ok", dialog.getLastActionCommand());
		});
	}
}
