package fad.swingXt.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Action;

/**
 * An ordered group of actions, itself an action: a menu, a tool bar group or a drop-down button.
 * A null member stands for a separator, {@link GapActionListMember} and
 * {@link GlueActionListMember} for spaces. The list can take its name, command, id and icon from an
 * action it is built on.
 */
public class Swing_action_list extends Swing_action implements List<Action> {

	private static final long serialVersionUID = 1L;

	private final List<Action> actions = new ArrayList<>();
	private final Action action;

	/**
	 * When true, choosing a state action of the list marks it as the list's selected one; lists
	 * merged from several sources turn it off.
	 */
	public boolean selected_action_enabled = true;

	public Swing_action_list() {
		this(null);
	}

	/** A list that shows the values of the action unless it has its own. */
	public Swing_action_list(Action action) {
		super();
		this.action = action;
	}

	/**
	 * Own values first, then the values of the action the list is built on. Without an own id the
	 * list's id is its action command, e.g. "menuBar".
	 */
	@Override
	public Object getValue(String key) {
		if (!has_own_value(key)) {
			if (ID_PARAMETER_KEY.equals(key)) {
				Object cmd = getValue(ACTION_COMMAND_KEY);
				if (cmd != null)
					return cmd;
			} else if (action != null) {
				Object v = action.getValue(key);
				if (v != null)
					return v;
			}
		}
		return super.getValue(key);
	}

	@Override
	public String getId() {
		return (String) getValue(ID_PARAMETER_KEY);
	}

	private boolean has_own_value(String key) {
		Object[] keys = getKeys();
		if (keys != null)
			for (Object k : keys)
				if (k.equals(key))
					return true;
		return false;
	}

	/** The members; a dynamic list creates them anew each time. */
	protected List<Action> children() {
		return actions;
	}

	public void addGlue() {
		add(new GlueActionListMember());
	}

	public void addGap() {
		add(new GapActionListMember());
	}

	// ------------------------------------------------------------------ List<Action>

	@Override
	public int size() {
		return children().size();
	}

	@Override
	public boolean isEmpty() {
		return children().isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return children().contains(o);
	}

	@Override
	public Iterator<Action> iterator() {
		return children().iterator();
	}

	@Override
	public Object[] toArray() {
		return children().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return children().toArray(a);
	}

	@Override
	public boolean add(Action a) {
		return actions.add(a);
	}

	@Override
	public boolean remove(Object o) {
		return actions.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return children().containsAll(c);
	}

	/** Adds the members of another list (or any collection) one by one. */
	@Override
	public boolean addAll(Collection<? extends Action> c) {
		return actions.addAll(new ArrayList<>(c));
	}

	@Override
	public boolean addAll(int index, Collection<? extends Action> c) {
		return actions.addAll(index, new ArrayList<>(c));
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return actions.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return actions.retainAll(c);
	}

	@Override
	public void clear() {
		actions.clear();
	}

	@Override
	public Action get(int index) {
		return children().get(index);
	}

	@Override
	public Action set(int index, Action element) {
		return actions.set(index, element);
	}

	@Override
	public void add(int index, Action element) {
		actions.add(index, element);
	}

	@Override
	public Action remove(int index) {
		return actions.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return children().indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return children().lastIndexOf(o);
	}

	@Override
	public ListIterator<Action> listIterator() {
		return children().listIterator();
	}

	@Override
	public ListIterator<Action> listIterator(int index) {
		return children().listIterator(index);
	}

	@Override
	public List<Action> subList(int fromIndex, int toIndex) {
		return children().subList(fromIndex, toIndex);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return "Swing_action_list[" + getId() + ": " + children() + "]";
	}
}
