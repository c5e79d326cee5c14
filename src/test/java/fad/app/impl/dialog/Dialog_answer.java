package fad.app.impl.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Timer;

/**
 * Answers the next modal dialog by code, as a user would: once it shows, the given step runs on
 * the event thread while the dialog's modal loop waits. A failing step closes the dialog, and
 * check() then throws its failure.
 */
public final class Dialog_answer {

	private Throwable failure;

	private Dialog_answer() {
	}

	static Dialog_answer when_shown(Consumer<Dialog> step) {
		Dialog_answer answer = new Dialog_answer();
		Timer timer = new Timer(50, null);
		timer.addActionListener(event -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog dialog && dialog.isShowing() && dialog.isModal()) {
					timer.stop();
					try {
						step.accept(dialog);
					} catch (Throwable t) {
						answer.failure = t;
						dialog.dispose();
					}
					return;
				}
			}
		});
		timer.start();
		return answer;
	}

	void check() throws Throwable {
		if (failure != null)
			throw failure;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container child) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The button showing the text (plain or within HTML).
	 */
	public static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		T button = find(root, type, b -> text.equals(b.getText()) || ("<html>" + text + "</html>").equals(b.getText()));
		if (button == null)
			throw new AssertionError("no button " + text);
		return button;
	}

	static void click(Dialog dialog, String button_text) {
		button(dialog, AbstractButton.class, button_text).doClick();
	}
}
