package fad.app.impl.dialog;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.impl.Abstract_application_window;
import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_overlay_dialog;
import fad.swingXt.action.ActionFace;
import fad.swingXt.dialog.ButtonAreaDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Map;

import javax.swing.JComponent;

/**
 * An application window shown as a modal dialog (a ButtonAreaDialog) or, with the overlay enabled
 * and a Swing_frame or Swing_dialog as owner, as an overlay over its owner. The page's views answer
 * it with "cmd_ok" or "cmd_cancel"; showing a page returns once the dialog is answered or closed.
 */
public class Application_dialog extends Abstract_application_window {

	private final IApplicationWindow parentWindow;
	private final Window ownerWindow;
	private boolean overlayEnabled = false;
	private boolean cancelled = false;
	private String lastActionCommand;

	public Application_dialog() {
		this((IApplicationWindow) null);
	}

	public Application_dialog(IApplicationWindow parentWindow) {
		super();
		this.parentWindow = parentWindow;
		this.ownerWindow = null;
	}

	public Application_dialog(Window owner) {
		super();
		this.parentWindow = null;
		this.ownerWindow = owner;
	}

	/**
	 * The owner: the given window, else the parent application window's, else the active one's (the
	 * window under an active progress dialog), else the focused window.
	 */
	public Window getParent() {
		if (ownerWindow != null)
			return ownerWindow;
		IApplicationWindow parent = parentWindow != null ? parentWindow : Application.getActiveWindow();
		// a progress dialog closes (and its dialogs with it) when its tasks end: the window under it
		if (parentWindow == null && parent instanceof Progress_dialog progress && parent != this)
			return progress.getParent();
		if (parent != null && parent != this) {
			Container c = parent.getComponent();
			if (c instanceof Window w)
				return w;
			if (c != null)
				return Swing.window_ancestor(c);
		}
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
		this.overlayEnabled = overlayEnabled;
	}

	public boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	@Override
	protected Container createWindowControl() {
		Window owner = getParent();
		Container control;
		if (overlayEnabled && (owner instanceof Swing_frame || owner instanceof Swing_dialog))
			control = new Swing_overlay_dialog(owner);
		else
			control = owner == null ? new ButtonAreaDialog() : new ButtonAreaDialog(owner);
		return configureWindowControl(control);
	}

	/**
	 * Hook to set up the new window control; a dialog is application modal.
	 */
	protected Container configureWindowControl(Container window) {
		if (window instanceof Dialog dialog)
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		return window;
	}

	/**
	 * The dialog window; not to be used with the overlay enabled.
	 */
	public ButtonAreaDialog getDialog() {
		return (ButtonAreaDialog) getComponent();
	}

	@Override
	protected void updatePageComponent(IApplicationPage previousPage) {
		if (currentPage == null)
			return;
		JComponent page_component = currentPage.getComponent();
		Container control = getComponent();
		if (control instanceof ButtonAreaDialog dialog) {
			dialog.setContentPane(page_component);
		} else {
			if (previousPage != null)
				control.remove(previousPage.getComponent());
			control.add(page_component);
		}
		Swing.revalidate_component(page_component);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}

	/**
	 * Shows the text in the message line of the dialog's title area.
	 */
	public void setMessage(String message) {
		if (getComponent() instanceof ButtonAreaDialog dialog)
			dialog.setMessage(message);
	}

	public void setResizable(boolean resizable) {
		if (getComponent() instanceof Dialog dialog)
			dialog.setResizable(resizable);
	}

	@Override
	public void setAsActive() {
		if (getComponent() instanceof Window window)
			window.toFront();
	}

	@Override
	public ActionFace getFace(String id) {
		return null;
	}

	/**
	 * True when the dialog was cancelled: by "cmd_cancel", by cancel(), or by its own close button
	 * or escape key.
	 */
	public boolean isDialogCancelled() {
		if (cancelled)
			return true;
		if (!isComponentRealized())
			return false;
		Container control = getComponent();
		if (control instanceof Swing_dialog dialog)
			return dialog.isDialogCancelled();
		if (control instanceof Swing_overlay_dialog overlay)
			return overlay.isDialogCancelled();
		return false;
	}

	/**
	 * The command that answered the dialog ("cmd_ok", "cmd_cancel"), else the command of the last
	 * button pressed in its button area, else "cmd_cancel" when it was closed otherwise; null while
	 * unanswered.
	 */
	public String getLastActionCommand() {
		if (lastActionCommand != null)
			return lastActionCommand;
		if (isComponentRealized() && getComponent() instanceof ButtonAreaDialog dialog && dialog.getReturnCode() != null)
			return dialog.getReturnCode();
		return isDialogCancelled() ? "cmd_cancel" : null;
	}

	/**
	 * Closes the dialog as cancelled.
	 */
	public void cancel() {
		cancelled = true;
		if (lastActionCommand == null)
			lastActionCommand = "cmd_cancel";
		if (isComponentRealized() && getComponent() instanceof Swing_dialog dialog)
			dialog.setDialogCancelled(true);
		close();
	}

	@Override
	public boolean hasAction(String command) {
		return "cmd_ok".equals(command) || "cmd_cancel".equals(command) || super.hasAction(command);
	}

	/**
	 * "cmd_ok" closes the dialog as answered, "cmd_cancel" as cancelled.
	 */
	@Override
	public boolean execute(String command, Map<Object, Object> params) throws Throwable {
		if ("cmd_ok".equals(command)) {
			lastActionCommand = command;
			cancelled = false;
			if (isComponentRealized() && getComponent() instanceof Swing_dialog dialog)
				dialog.setDialogCancelled(false);
			return close();
		}
		if ("cmd_cancel".equals(command)) {
			lastActionCommand = command;
			cancel();
			return true;
		}
		return super.execute(command, params);
	}
}
