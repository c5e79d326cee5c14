package fad.app.page;

import java.util.Collection;

import javax.swing.Action;

public interface Button_bar_action_supplier {

	/**
	 * Liefert die Actions, die auf einer Button-Leiste angezeigt werden sollen.
	 *
	 * @return Liste der Action, die auf der Leiste angezeigt werden sollen
	 */
	public Collection<Action> actions_for_button_bar();

	/**
	 * Counterpart of the getter: receives the actions meant for the button bar.
	 */
	public void actions_for_button_bar(Collection<Action> actions);

}
