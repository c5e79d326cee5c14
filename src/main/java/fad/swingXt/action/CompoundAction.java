/*
 * Runs a list of child actions one after another as one action, passing each the compound's own
 * parameters. Children share the compound's progress and message helpers, set when added. In
 * conditional mode, the default, the first child answering false ends the run.
 */
package fad.swingXt.action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

public class CompoundAction extends Swing_action_base {
    private final List<Swing_action_base> actions = new ArrayList<Swing_action_base>(6);
    private boolean conditional = true;

    public CompoundAction() {
        super();
    }

    public CompoundAction(String name, Icon icon) {
        super(name, icon);
    }

    public CompoundAction(String name, String shortDescription, Icon icon) {
        super(name, shortDescription, icon);
    }

    public CompoundAction(String name, String shortDescription) {
        super(name, shortDescription);
    }

    public CompoundAction(String name) {
        super(name);
    }

    public void setConditional(boolean b) {
        conditional = b;
    }

    public boolean isConditional() {
        return conditional;
    }

    public void addAction(Swing_action_base a) {
        actions.add(a);
        a.progressSourceHelper(progressSourceHelper());
        a.messageSourceHelper(messageSourceHelper());
    }

    private boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        return "".equals(o);
    }

    public ActionFace getFace() {
        // With no own action command (null or empty), the face comes from the first child if that
        // is a Swing_action.
        if (isNull(getActionCommand()) && actions.size() > 0) {
            Action first = actions.get(0);
            if (first instanceof Swing_action) {
                setFace(((Swing_action) first).getFace());
            }
        }
        return super.getFace();
    }
    
	@Override
	protected boolean doExecute () throws Throwable {
		final Iterator<?> iter = actions.iterator();
        while (iter.hasNext()) {
            Swing_action_base a = (Swing_action_base) iter.next();
            // Each child runs synchronously so its result is known before the next starts; the
            // finally restores its async flag even if execute throws.
            final boolean asyncEnabled = a.isAsyncExecutionEnabled();
            a.setAsyncExecutionEnabled(false);
            try {
            	// When not conditional, a false result is ignored and the run answers true.
            	if (!a.execute(getParameters()) && isConditional()) {
            		return false;
            	}
            }
            finally {
            	a.setAsyncExecutionEnabled(asyncEnabled);
            }
        }
        return true;
	}

}
