/*
 * Pastes clipboard content into the focused component through that component's TransferHandler.
 * The action is enabled only when the focused component allows pasting and the clipboard offers
 * one of the data flavors it accepts. It checks again when focus moves, when the component's paste
 * client property changes, and when the clipboard's flavors change.
 */
package fad.swingXt.action;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

class PasteAction extends FocusedAction {

	public PasteAction() {
		getClipboard().addFlavorListener(new FlavorHandler());
		setActionCommand("cmd_paste");
		setName("Einfügen");
		setMnemonic("E");
		setAccelerator(KeyStroke.getKeyStroke("ctrl V"));
		update();
	}

	@Override
	protected void setFocusedComponent(JComponent focusedComponent) {
		// Components without data flavors are not tracked: the focused component becomes null, and
		// the enabled state is not recomputed in that branch.
		if (focusedComponent != null && Swing_cut_copy_paste_helper.data_flavors(focusedComponent) != null) {
			super.setFocusedComponent(focusedComponent);
			updateEnabledState();
		} else {
			super.setFocusedComponent(null);
		}
	}

	private void updateEnabledState() {
		boolean hasFlavor = false;
		if (Swing_cut_copy_paste_helper.isPasteEnabled(getFocusedComponent())) {
			Clipboard clipboard = getClipboard();
			for (DataFlavor data : Swing_cut_copy_paste_helper.data_flavors(getFocusedComponent())) {
				try {
					// The clipboard can throw while it is busy; the error is swallowed and the
					// next flavor is tried.
					if (clipboard.isDataFlavorAvailable(data)) {
						hasFlavor = true;
						break;
					}
				} catch (Exception ex) {}
			}
		}
		setEnabled(hasFlavor);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName() == Swing_cut_copy_paste_helper.PASTE_CLIENT_PROPERTY)
			updateEnabledState();
	}

	@Override
	public boolean doExecute() {
		Clipboard clipboard = getClipboard();
		JComponent c = getFocusedComponent();
		// Assumes a tracked focused component that has a transfer handler; getContents(null)
		// passes no requestor.
		TransferHandler handler = c.getTransferHandler();
		handler.importData(c, clipboard.getContents(null));
		return true;
	}

	protected class FlavorHandler implements FlavorListener {
		@Override
		public void flavorsChanged(FlavorEvent e) {
			// Clipboard changes are ignored while no component is tracked.
			if (getFocusedComponent() != null)
				updateEnabledState();
		}
	}
}
