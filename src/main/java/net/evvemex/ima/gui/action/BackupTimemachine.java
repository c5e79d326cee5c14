package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action_base;

import galteza.text.Strings;

import ima.controller.Preferences;

import java.io.File;

import net.evvemex.ima.backup.BackupTask;

/**
 * Backs up the time machine, the store all documents are rebuilt from, into an .iba file
 * ("cmd_backup_timemachine"; RestoreTimemachine reads it back). The folder is the parameter
 * "backup_path", else the backup location of the preferences, else the folder "backup" of the
 * local app data. The folder is remembered as the last backup path, where the restore dialog
 * starts.
 */
public class BackupTimemachine extends Swing_action_base {

    public BackupTimemachine() {
        setActionCommand("cmd_backup_timemachine");
    }

    static String backup_path(Object parameter) {
        String path = parameter == null ? "" : parameter.toString();
        if (path.isEmpty()) {
            path = Strings.nullToEmpty(Preferences.app_preferences().xpath_val("/*/BackupLocation"));
        }
        if (path.isEmpty()) {
            path = new File(Application.app_advisor().getUserData().getLocalAppData(), "backup").getAbsolutePath();
        }
        return path;
    }

    @Override
    protected boolean doExecute() throws Throwable {
        String path = backup_path(getParameter("backup_path"));
        new File(path).mkdirs();
        BackupTask task = new BackupTask(path);

        Application.getInstance().getMemento().putString("last-backup-path", path);
        Application.getInstance().saveMemento();

        return Action_task_runner.run(task, this::parent_app_window);
    }
}
