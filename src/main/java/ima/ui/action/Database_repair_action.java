package ima.ui.action;

import fad.app.impl.Application;
import fad.app.impl.Application_boot_properties;
import fad.app.impl.dialog.ConfirmDialog;
import fad.swingXt.Swing;
import fad.swingXt.action.GlobalCommandIds;
import fad.swingXt.action.Swing_action_base;

/**
 * Repairs the data stock of the XML database (GlobalCommandIds.ACTION_DATA_REPAIR): after the user
 * agrees, the program restarts and builds the database anew from the time machine, as it does
 * when the database can't be opened.
 */
public class Database_repair_action extends Swing_action_base {

    public Database_repair_action() {
        setActionCommand(GlobalCommandIds.ACTION_DATA_REPAIR);
    }

    @Override
    protected boolean doExecute() throws Throwable {
        if (!Swing.is_awt_headless()) {
            ConfirmDialog confirm = new ConfirmDialog("Datenbestand reparieren",
                    "Das Programm wird neu gestartet und die Datenbank aus der Zeitmaschine neu aufgebaut. Fortfahren?");
            confirm.show();
            if (confirm.isDialogCancelled()) {
                return false;
            }
        }
        Application_boot_properties boot_properties = new Application_boot_properties(Application.app_advisor());
        boot_properties.rebuild_db_enabled(true);
        boot_properties.store();
        Application.restart(true);
        return true;
    }
}
