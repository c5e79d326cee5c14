/*
 * Handles the match dialog's confirm button. It maps the selected combo box text to one of the
 * dialog's action codes, stores that code, and closes the dialog. When overwrite is chosen with
 * zero or several customers checked, it instead shows a warning on the Swing event thread and
 * leaves the dialog open.
 */
package net.evvemex.ima.exchange;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action;
import fad.util.LogUtils;

public class MSCMatchAction extends Swing_action
{
	private MSCCustomerMatchDlg dlg;
	
	public MSCMatchAction(MSCCustomerMatchDlg dlg)
	{
		this.dlg = dlg;
		setActionCommand("cmd_msc_match");
	}

	protected boolean doExecute() 
	{
		// The branch is chosen by comparing the selected text with the dialog's public display
		// strings using equals.
		Object action = dlg.getActionBox().getSelectedItem();
		if(action.equals(dlg.ACTION_CANCEL_EXPORT_STR)) {
			// Only this branch marks the dialog as cancelled before closing.
			dlg.setCurrAction(dlg.ACTION_CANCEL_EXPORT);
			// Export soll abgebrochen werden
			dlg.getDialog().setDialogCancelled(true);
			dlg.close();
		}
		else if(action.equals(dlg.ACTION_NEW_CUSTOMER_STR)) {
			dlg.setCurrAction(dlg.ACTION_NEW_CUSTOMER);
			dlg.close();
		}
		else if(action.equals(dlg.ACTION_OVERWRITE_CUSTOMER_STR)) {
			dlg.setCurrAction(dlg.ACTION_OVERWRITE_CUSTOMER);
			// Exactly one checked box closes the dialog; the chosen index stays readable through
			// getSelected.
			if(dlg.getSelected().size() == 0) {
				Swing.dispatch_to_edt( 
		              () -> new Message_dialog("Achtung", parent_app_window(), 
		           		   "Bitte wählen Sie einen MSC-Kontakt zum Überschreiben aus!",
		                        LogUtils.WARN_INT).show());
			}
			else if (dlg.getSelected().size() == 1) {
				dlg.close();
			}
			else 
				Swing.dispatch_to_edt( 
			              () -> new Message_dialog("Achtung", 
			           		   "<html>Es kann nur ein Kunde überschrieben werden."
			           		   + " Bitte wählen Sie daher <b>nur einen</b> MSC-Kontakt aus!</html>",
			                        LogUtils.WARN_INT).show());
		}
		else
			return false;
		// Returns false only when the item matches no known text; both warning cases still return
		// true.
		return true;
	}
}
