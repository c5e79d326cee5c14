package ima.rss;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task;

import galteza.text.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one step of the news feeds ("cmd_rss"): the parameter "subaction" names it (addFeed,
 * getFeeds, getAbos, subscribeAbo, getNews, clearNewsForSources, markRead, removeAbos,
 * clearExpiredNews); the other text parameters are handed to the RSS_task as its arguments.
 * With "background" set, no progress dialog is shown; without a display the task runs in the
 * calling thread.
 */
public class IMARSSAction extends Swing_action_base {

    public IMARSSAction() {
        setActionCommand("cmd_rss");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        String subaction = Strings.nullToEmpty((String) getParameter("subaction"));
        if (subaction.isEmpty()) {
            return false;
        }
        Map<String, String> arguments = new HashMap<>();
        for (Map.Entry<Object, Object> parameter : getParameters().entrySet()) {
            if (parameter.getKey() instanceof String && parameter.getValue() instanceof String
                    && !((String) parameter.getKey()).startsWith("__")) {
                arguments.put((String) parameter.getKey(), (String) parameter.getValue());
            }
        }
        RSS_task task = new RSS_task(subaction, arguments);
        if (Swing.is_awt_headless()) {
            // no display: in the calling thread, as Action_task_runner runs the tasks of actions
            task.setAsynchronousEnabled(false);
            task.execute();
            return task.getException() == null;
        }
        if ("true".equals(getParameter("background"))) {
            task.execute();
            return true;
        }
        new Progress_dialog(parent_app_window(), new Task[] { task }).show();
        return true;
    }
}
