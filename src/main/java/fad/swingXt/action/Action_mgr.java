package fad.swingXt.action;

import fad.util.BeanUtil;

import fusion.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.xml.sax.InputSource;

/**
 * Registry of Swing actions keyed by their ACTION_COMMAND_KEY, together with named action sets and
 * action lists.
 */
public class Action_mgr {
    private static Action_mgr INSTANCE = null;
    
    private final Map<String, Action> actionMap;
    /**
     * Built with weakValues(); it holds the actions added through addAction(act, true).
     */
    private final Map<String, Action> weakActionMap = Maps.factory().weakValues().makeMap();
    
    private HashMap<String, List<Action>> actionSetMap;
    private final HashMap<String, Swing_action_list> actionListMap;

    public Action_mgr() {
        actionMap = Maps.factory().makeConcurrentMap();
        actionSetMap = new HashMap<String, List<Action>>();
        actionListMap = new HashMap<String, Swing_action_list>();
    }

    public static Action_mgr getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Action_mgr();
        }
        return INSTANCE;
    }

    /**
     * Replaces the instance that getInstance answers from now on.
     */
    public static void load(final Action_mgr mgr) {
        INSTANCE = mgr;
    }

    /**
     * @return Set containing identifiers of stored actions.
     */
    public Set getActionIDs() {
        if (actionMap == null) {
            return null;
        } else {
            // This is a new set: strong and weak ids are merged, and a command present in both
            // appears once.
            Set s = new HashSet(actionMap.keySet());
            s.addAll(weakActionMap.keySet());
            return s;
        }
    }

    public Set getActionListIDs() {
        // Answers the key view of the map itself, not a copy.
        return actionListMap.keySet();
    }

    public Set getActionSetIDs() {
        return actionSetMap.keySet();
    }

    public Swing_action_list getActionList(String id) {
        return actionListMap.get(id);
    }

    /**
     * Speichert die {@link Action Actions} als Action-Set und registriert jede einzelne.
     */
    public void addActionSet(String id, List<Action> lst) {
        if (actionSetMap == null) {
            actionSetMap = new HashMap();
        }
        // Reusing an id replaces the stored list; the actions of the previous list stay
        // registered.
        actionSetMap.put(id, lst);
        final Iterator iter = lst.iterator();
        while (iter.hasNext()) {
            final Action a = (Action) iter.next();
            // Each action is registered strongly; an action without a command is not registered.
            addAction(a);
        }
    }

    private List<Action> getActionSet(Object id) {
        if (actionSetMap == null) {
            actionSetMap = new HashMap<String, List<Action>>();
        }
        return actionSetMap.get(id);
    }

    /**
     * Entfernt alle registrierten Actions des angegebenen Action-Sets.
     */
    public void unloadActions(String id) {
        List<Action> l = getActionSet(id);
        if (l == null) {
            return ;
        }
        final Iterator iter = l.iterator();
        while (iter.hasNext()) {
            final Action a = (Action) iter.next();
            final String actCmd = (String) a.getValue(Action.ACTION_COMMAND_KEY);
            if (actionMap != null) {
                // Only the strong map is cleared; an action registered weakly under the same
                // command remains.
                actionMap.remove(actCmd);
            }
        }
        actionSetMap.remove(id);
    }

    public Action getAction(String key) {
        Action act = null;
        if (key != null) {
        	// Lookup order: strong map, weak map, then action lists, so a list is answered only
        	// when no single action matches.
        	act = actionMap.get(key);
        	
        	if (act == null) {
        		act = weakActionMap.get(key);
        	}
        	
            if (act == null && actionListMap != null) {
                return actionListMap.get(key); /* <-- SwingActionList */
            }
        }
        return act;
    }

    /**
     * {@code loadActions} loads actions as described within an action-set definition
     * in XML format.
     * 
     * @param src the input-source holding the enclosed content
     * @throws Exception if loading fails
     */
    public void loadActions (final InputSource src) throws Exception {
        final INActionParser parser = new INActionParser(src);
        parser.parse(this);
    }
    
    /**
     * This implementation of the {@link #loadActions(InputSource)} method uses
     * {@link INActionParser} to carry out the actual work.
     * 
     * @param url pointing to the action definition
     * @throws Exception if loading fails
     */
    public void loadActions (final URL url) throws Exception {
        final InputStream in = url.openStream();
        try {
            final InputSource src = new InputSource(in);
            loadActions(src);
        } finally {
            in.close();
        }
    }
    
    /**
     * This implementation of the {@link #loadActions(InputSource)} method uses
     * {@link INActionParser} to carry out the actual work.
     * 
     * @param f pointing to local disk; must not be a directory
     * @throws Exception if loading fails
     */
    public void loadActions (final File f) throws Exception {
        final InputStream in = new FileInputStream(f);
        try {
            loadActions(in);
        } finally {
            in.close();
        }
    }
    
    /**
     * Pure convenience wrapper (mapping InputStreams to InputSources).
     * 
     * @param in the Stream to read from
     * @throws Exception if loading fails
     */
    public void loadActions (final InputStream in) throws Exception {
        final InputSource src = new InputSource(in);
        loadActions(src);
    }
    
    public void addActionList(String id, Swing_action_list l) {
        actionListMap.put(id, l);
    }

    /**
     * Does nothing if the action doesn't exist.
     * @param key
     * @param b
     */
    public void setEnabled(String key, boolean b) {
        Action a = getAction(key);
        if (a != null) {
            a.setEnabled(b);
        }
    }

    /**
     * @param key
     * @return {@code false} if the action doesn't exist
     */
    public boolean isEnabled(String key) {
        final Action act = getAction(key);
        if (act != null) {
            return act.isEnabled();
        }
        return false;
    }

    public void addAction (final Action act, final boolean weak) {
        final Object cmd = act.getValue(Action.ACTION_COMMAND_KEY);
        // Actions without an ACTION_COMMAND_KEY are not registered; the command must be a String.
        if (weak && cmd != null) {
            weakActionMap.put((String) cmd, act);
        }
        else if (cmd != null) {
            actionMap.put((String) cmd, act);
        }
    }

    public void addAction(Action act) {
    	addAction(act, false);
    }

    public void removeAction(final String key) {
    	// Removes the action from both maps; action lists are not touched.
    	weakActionMap.remove(key);
        actionMap.remove(key);
    }

    public Object getCallback(String key) {
        return null;
    }

    private void printAction(PrintStream out, Action act) {
        out.println("Attributes for " + act.getValue(Action.ACTION_COMMAND_KEY));
        if (act instanceof AbstractAction) {
            Object[] keys = ((AbstractAction) act).getKeys();
            for (int i = 0; i < keys.length; i++) {
                out.println("\tkey: " + keys[i] + "\tvalue: " + act.getValue((String) keys[i]));
            }
        }
    }

    public Action clone(Action a) {
        return BeanUtil.instantiate(a.getClass());
    }

    public void print(PrintStream out) {
        Set s = getActionSetIDs();
        out.println("Num action-sets: " + s.size());
        Iterator i = s.iterator();
        while (i.hasNext()) {
            out.println("\t" + i.next());
        }

        s = getActionListIDs();
        if (s != null) {
            out.println("\nNum action-lists: " + s.size());
            i = s.iterator();
            while (i.hasNext()) {
                out.println("\t" + i.next());
            }
        }
        s = getActionIDs();
        if (s != null) {
            out.println("\nNum actions: " + s.size());
            i = s.iterator();
            while (i.hasNext()) {
                final String key = (String) i.next();
                final Action act = getAction(key);
                printAction(out, act);
            }
        }
    }

}
