package fad.swingXt.node;

import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action;

import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.Optional;

/**
 * A node is both an action controller and a Transferable, so it can run commands and take part in
 * drag and drop.
 */
public interface UI_node extends Action_controller, Transferable {

	
	
	
	
	
	/**
	 * called if the UI_node is about to be supplied.<br>
	 * this is a wrong naming scheme, because these actions does not know if they belong to this UI_node object.<br>
	 * 
	 * TODO: Refactor this->rename this method 
	 * 
	 * @return
	 */
	Swing_action[] getActions();
	
	
	/**
	 * NodePopup builds its menu only from the first selected node's result.
	 */
	Swing_action[] actions_for_popup();
	
	
	
	/**
	 * returns an object which is usally a domain object.<br> 
	 * an object that given to the selection_handler of a component must return an object against which equals() wrapping TableRecord is wrapped and put in a container 
	 * @return
	 */
	Object domain_object();

	
	
	
	/**
	 * returns the tooltip text of this UI_node if any
	 * @return
	 */
	String getToolTipText();
	
	
	
	
	
	Image getDragImage();
	
	
	
	
	
	Point getDragImageOffset();
	
	
	
	
	/**
	 * validates if an action is enabled per node
	 * @param cmd a valid action command or the do command of an action
	 * @return 
	 */
	boolean isActionPerNodeEnabled(String cmd);

	
	/**
	 * Plain holder with public fields and no checks.
	 */
	class ConfirmMessage{
		public String msgId;
		public String msg;
	}
	
	
	
	
	
	/**
	 * Searches only the top level of getActions() and returns the first action whose command
	 * matches; nested lists are not searched. cmd must not be null.
	 */
	default Optional<Swing_action> action(final String cmd) {
		for(final Swing_action action : this.getActions()) {			
			if(cmd.equals(action.getActionCommand())) {
				return Optional.of(action);
			}
		}//end of for
		return Optional.empty();
	}//end of action
}
