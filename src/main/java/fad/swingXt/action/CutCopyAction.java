package fad.swingXt.action;

import java.awt.datatransfer.Clipboard;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * An action implementation for cut or copy editing operation using the
 * clipboard. The action always operates on a component that has the focus. If
 * no component has the focus, it is not enabled. The component with the focus
 * must have a non-null transfer handler that supports the cut or copy action;
 * the enabled state then follows {@link Swing_cut_copy_paste_helper}.
 */
class CutCopyAction extends FocusedAction {
	private boolean isCutAction;

	public CutCopyAction(boolean isCutAction) {
		this.isCutAction = isCutAction;
		if (isCutAction) {
			// The cut and copy variants differ only in command, label, mnemonic, accelerator and
			// transfer mode.
			setActionCommand("cmd_cut");
			setName("Ausschneiden");
			setMnemonic("A");
			setAccelerator(KeyStroke.getKeyStroke("ctrl X"));
		}
		else {
			setActionCommand("cmd_copy");
			setName("Kopieren");
			setMnemonic("K");
			setAccelerator(KeyStroke.getKeyStroke("ctrl C"));
		}
		// Picks up the component that has the focus at construction time.
		update();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean doExecute() {
		// MOVE for cut, COPY for copy, as the transfer handler expects.
		final int action = isCutAction ? TransferHandler.MOVE : TransferHandler.COPY;
		final Clipboard clipboard = getClipboard();
		final JComponent focused = getFocusedComponent();
		// Runs only while enabled, which requires a focused component whose transfer handler
		// supports this action.
		final TransferHandler handler = focused.getTransferHandler();
		handler.exportToClipboard(focused, clipboard, action);
		return true;
	}

	protected void setFocusedComponent(JComponent comp) {
		boolean added = false;
		if (comp != null) {
			TransferHandler handler = comp.getTransferHandler();
			if (handler != null) {
				int supportedActions = handler.getSourceActions(comp);
				// A component is tracked only if its handler offers MOVE for cut or COPY for copy;
				// otherwise the focus is cleared and the action disabled.
				if ((isCutAction && ((supportedActions & TransferHandler.MOVE) != 0)) ||
						(!isCutAction && ((supportedActions & TransferHandler.COPY) != 0))) {
					super.setFocusedComponent(comp);
					updateEnabledState();
					added = true;
				}
			}
		}
		if (!added) {
			super.setFocusedComponent(null);
		}
	}

	private void updateEnabledState() {
		setEnabled((isCutAction && Swing_cut_copy_paste_helper.isCutEnabled(getFocusedComponent()))
				|| (!isCutAction && Swing_cut_copy_paste_helper.isCopyEnabled(getFocusedComponent())));
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Property names are compared by identity, so the fired name must be the very constant of
		// the helper.
		if ((isCutAction && evt.getPropertyName() == Swing_cut_copy_paste_helper.CUT_CLIENT_PROPERTY)
				|| (!isCutAction && evt.getPropertyName() == Swing_cut_copy_paste_helper.COPY_CLIENT_PROPERTY)) {
			updateEnabledState();
		}

	}
}
