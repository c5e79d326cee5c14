package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import java.util.function.Supplier;

/**
 * Runs the task of an action: without a display in the calling thread (the action's result is
 * whether it ended without an exception), else in a progress dialog over the action's window.
 */
final class Action_task_runner {

    private Action_task_runner() {
    }

    static boolean run(Task_base task, Supplier<IApplicationWindow> parent_app_window) {
        if (Swing.is_awt_headless()) {
            task.setAsynchronousEnabled(false);
            task.execute();
            return task.getException() == null;
        }
        new Progress_dialog(parent_app_window.get(), new Task[] { task }).show();
        return true;
    }
}
