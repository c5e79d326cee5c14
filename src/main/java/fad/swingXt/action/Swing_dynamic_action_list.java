package fad.swingXt.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;

/**
 * An action list whose members are created each time they are asked for, e.g. a history menu.
 */
public abstract class Swing_dynamic_action_list extends Swing_action_list {

	private static final long serialVersionUID = 1L;

	public Swing_dynamic_action_list() {
		super();
	}

	protected abstract Collection<Action> create_children_actions();

	@Override
	protected List<Action> children() {
		Collection<Action> created = create_children_actions();
		return created == null ? new ArrayList<>() : new ArrayList<>(created);
	}
}
