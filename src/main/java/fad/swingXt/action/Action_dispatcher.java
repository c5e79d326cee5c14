package fad.swingXt.action;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_overlay_dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Dispatches action commands to the matching action-controller.
 * <p>
 * The controller is searched in this order: the locally registered controllers, the application
 * window/page/views, the Swing component hierarchy and finally the global {@link Action_mgr}.
 * The class can be used as a singleton through {@code getInstance} or be subclassed.
 */
public class Action_dispatcher {
	/**
	 * One step of the controller lookup chain; it answers a controller able to run the command, or
	 * null so that the next step is tried.
	 */
	private static interface GetControllerFunction {
		Action_controller getController (Map<Object, Object> exec_args, String action_cmd, Component firstSource, Object source);
	}
	
	private final class GetControllerByLocalFunction implements GetControllerFunction {
		@Override
		public Action_controller getController (Map<Object, Object> exec_args, String action_cmd, Component firstSource, Object source) {
			// The primary controller comes before the added controllers, and it is skipped while
			// the source object is itself marked as processed.
			if (controller != null && !processed.contains(source) && controller.hasAction(action_cmd)) {
				return controller;
			}
			// Added controllers are tried in the order they were added; the first one that has the
			// action wins.
			if (list != null) {
				for (Action_controller ctrl : list) {
					if (ctrl.hasAction(action_cmd)) {
						return ctrl;
					}
				}
			}
			return null;
		}
	}
	
	private final class GetControllerBySwingHierarchy implements GetControllerFunction {
		@Override
		public Action_controller getController (Map<Object, Object> exec_args, String cmd, Component firstSource, Object source) {
			Action action = null;
			
			Component comp = firstSource;
			while (comp != null) {
				/* walk up the component hierarchy: an action map of a swing component,
				 * a component that is itself a controller or an application window
				 * may provide the action.
				 */
				if (comp instanceof JComponent) {
					// A hit in an action map ends the walk; the action is wrapped into a
					// controller after the loop.
					action = ((JComponent) comp).getActionMap().get(cmd);
					if (action != null) {
						break;
					}
				}
				if (comp instanceof Action_controller) {
					/* check if provided by convenience component controller */
					/* the first test avoids stackoverflows when someone passes his controller as
					 * source-object */
					if (comp != source && ((Action_controller) comp).hasAction(cmd)) {
						return (Action_controller) comp;
					}
				}
				if (comp instanceof Window) {
					/* check if the window is an application window */
					IApplicationWindow chkAppWin = Application.getWindowManager().getAppWindow((Window) comp);
					if (chkAppWin != null) {
						if (chkAppWin.hasAction(cmd)) {
							return chkAppWin;
						}
					}
				}
				comp = comp.getParent();
			}

			/* maybe our source-object is not even part of the displayed component hierarchy.
			 * We therefore do two checks:
			 * a) Does the window or overlay given in the exec-args hold an action?
			 * b) Does the application instance hold one?
			 */
			if (action == null && firstSource != null && !firstSource.isDisplayable()) {
				/* case a) */
				final Container dlg = (Container) exec_args.get("__window_or_overlay_source__");
				// The window-or-overlay entry may be a JComponent or a Swing_dialog, and each one
				// exposes its own action map.
				if (dlg instanceof JComponent) {
					action = ((JComponent) dlg).getActionMap().get(cmd);
				}
				if (dlg instanceof Swing_dialog) {
					action = ((Swing_dialog) dlg).getActionMap().get(cmd);
				}
			}
			/* if still not found, case b) */
			if (action == null) {
				final Application app = Application.getInstance();
				if (app != null) {
					action = app.getActionMap().get(cmd);
				}
			}
			// Plain Swing actions are wrapped so that every lookup step answers an
			// Action_controller.
			return action != null ? new ActionControllerToAction(action) : null;
		}
	}
	
	private final class GetControllerByActionKit implements GetControllerFunction {
		@Override
		public Action_controller getController (Map<Object, Object> exec_args, String cmd, Component firstSource, Object source) {
			// This is the last resort: the global manager, which also answers action lists
			// registered there.
			final Action glob = Action_mgr.getInstance().getAction(cmd);
			return glob != null ? new ActionControllerToAction(glob) : null;
		}
	}
	
	private final class GetControllerByAppKit implements GetControllerFunction {
		@Override
		public Action_controller getController (Map<Object, Object> exec_args, String cmd, Component firstSource, Object source_not_used) {
			Action action = null;
			
			// A window from the exec-args comes before the ancestor of the component; without
			// either, the active application window is used.
			final Container lastSearchWindow = window_component(exec_args, firstSource);
			IApplicationWindow awin = lastSearchWindow != null ? Application.getWindowManager().getAppWindow(lastSearchWindow) : null;
			if (awin == null) {
				awin = Application.getActiveWindow();
			}
			if (awin != null) {
				final IApplicationPage apage = awin.getPage();
				if (apage != null) {
					/* first, search in active view */
					IView aview = apage.getActiveView();
					// Search order: the active view, then the view holding the component, then the
					// window, then the action map of the page.
					if (aview != null && aview instanceof Action_controller) {
						if (((Action_controller) aview).hasAction(cmd)) {
							return ((Action_controller) aview);
						}
					}
					
					IView parentView = apage.getViewForComponent(firstSource);
					if (parentView != null && parentView instanceof Action_controller) {
						if (((Action_controller) parentView).hasAction(cmd)) {
							return ((Action_controller) parentView);
						}
					}
					
					/* then the window itself, finally the page's action map */
					if (awin.hasAction(cmd)) {
						return awin;
					}
					action = apage.getActionMap().get(cmd);
				}
			}
			return action != null ? new ActionControllerToAction(action) : null;
		}
	}
	
	/**
	 * This instance is created on the first getInstance call.
	 */
	private static Action_dispatcher INSTANCE = null;
	
	private Action_controller controller;
	private List<Action_controller> list;
	private final List<GetControllerFunction> funcList;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private String currentCommand;
	
	/**
	 * creates a dispatcher with the default chain of controller lookups
	 */
	protected Action_dispatcher () {
		// The order is the search order: local controllers, the application window/page/views, the
		// Swing hierarchy, then the global manager.
		funcList = new ArrayList<Action_dispatcher.GetControllerFunction>(4);
		funcList.add(new GetControllerByLocalFunction());
		funcList.add(new GetControllerByAppKit());
		funcList.add(new GetControllerBySwingHierarchy());
		funcList.add(new GetControllerByActionKit());
	}
	
	public static Action_dispatcher getInstance () {
		if (INSTANCE == null) {
			INSTANCE = new Action_dispatcher();
		}
		return INSTANCE;
	}
	
	/**
	 * answers the action-controller for the given action-identifier, or {@code null}
	 * if none was found
	 * @param actionCommand the action command
	 * @return the action-controller for this action
	 */
	public Action_controller getActionController (String actionCommand) {
		// The empty map is immutable; the lookup steps only read from the exec-args.
		return getActionController(Collections.EMPTY_MAP, actionCommand, null, null);
	}
	
	/**
	 * answers the action-controller for the given action-identifier, or {@code null}
	 * if none was found
	 * @param actionCommand the action command
	 * @param source the source of the action event
	 * @return the action-controller for this action
	 */
	public Action_controller getActionController (String actionCommand, Object source) {
		return getActionController(Collections.EMPTY_MAP, actionCommand, null, source);
	}
	
	/**
	 * answers the action-controller, starting the search at the given component.
	 * @param actionCommand the action command
	 * @param target where the the search for the controller shall start
	 * @return the action-controller for this action, or {@code null}
	 */
	public Action_controller getActionController (String actionCommand, Component target) {
		return getActionController(Collections.EMPTY_MAP, actionCommand, target, null);
	}
	
	/**
	 * searches the action-controller through the chain of lookups.
	 * 
	 * @param execArgs exec-args defined by any call to this method
	 * @param actionCmd the action-id we search for
	 * @param firstSource first component to start with
	 * @param source source we later use when calling the controller
	 * @return the found controller, or the last lookup result
	 */
	public Action_controller getActionController (final Map<Object, Object> execArgs, final String actionCmd, Component firstSource, final Object source) {
		/* no component is given */
		if (firstSource == null && source instanceof Component) {
			// Without a start component, the source is used when it is a component.
			firstSource = (Component) source;
		}
		else if (firstSource == null) {
			// Otherwise the search starts at the permanent focus owner, which may be null.
			firstSource = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		}
		
		Action_controller ctrl = null;
		for (GetControllerFunction func : funcList) {
			ctrl = func.getController(execArgs, actionCmd, firstSource, source);
			// A controller that is already running is passed over so that an action does not
			// dispatch to itself; if no step finds an unprocessed one, the result of the last step
			// is returned.
			if (ctrl != null && !processed.contains(ctrl)) {
				return ctrl;
			}
		}
		
		/* no unprocessed controller found: answer the last lookup result,
		 * which may be null or an already processed controller */
		return ctrl;
	}
	
	/**
	 * Executes the command, taking the source object from the
	 * {@code "__source__"} entry of the exec-args.
	 * @param actionCmd the action command
	 * @param execArgs the exec-args, may be {@code null}
	 * @return the result of the controller, {@code false} if none was found
	 * @throws Throwable
	 */
	public boolean execute (final String actionCmd, Map<?, ?> execArgs) throws Throwable {
		final Object source = execArgs != null ? execArgs.get("__source__") : null;
		return execute(actionCmd, execArgs, source);
	}
	
	/**
	 * The source must not be null. The method answers false when no controller is found, and
	 * otherwise the result of that controller.
	 */
	@SuppressWarnings("unchecked")
	public boolean execute(String actionCmd, Map<?, ?> exec_args, Object source) throws Throwable {
		Map<Object, Object> execArgs = (Map<Object, Object>) exec_args;
		if (source == null) {
			throw new IllegalArgumentException("no source object is given");
		}
		
		boolean sourceMarked = false;
		try {
			this.currentCommand = actionCmd;
			
			if (source instanceof Action_controller) {
				/* mark as processed so that we do not recursively call ourselves */
				sourceMarked = processed.add((Action_controller) source);
			}
			if (execArgs == null) {
				execArgs = new HashMap<Object, Object>();
			}
			// The "__source__" entry is used as the start component only when it is a Component.
			final Object sourceEntry = execArgs.get("__source__");
			Component firstSource = sourceEntry instanceof Component ? (Component) sourceEntry : null;
			
			final Action_controller ctrl = getActionController(execArgs, actionCmd, firstSource, source);
			if (ctrl == null) {
				return false;
			}

			/* inject source if not already existent */
			if (execArgs.get("__source__") == null) {
				// Controllers read the source from the exec-args; an entry that already exists is
				// kept.
				execArgs.put("__source__", source);
			}

			try {
				// The controller is marked only while it runs, so nested dispatches from inside it
				// skip it.
				processed.add(ctrl);
				return ctrl.execute(actionCmd, execArgs);
			}
			finally {
				processed.remove(ctrl);
			}
		}
		finally {
			// Each call removes only the source mark it set itself, so a nested call leaves the
			// marks of the running controllers in place.
			if (sourceMarked) {
				processed.remove(source);
			}
			// getCurrentCommand answers null once execute returns or throws.
			currentCommand = null;
		}
	}
	
	private final Set<Action_controller> processed = new HashSet<Action_controller>();
	
	/**
	 * Answers the window/overlay entry from the exec-args if set; otherwise the component itself
	 * when it is an overlay dialog; otherwise its nearest overlay-dialog or Window ancestor.
	 * Answers null when there is none.
	 */
	private Container window_component (Map<Object, Object> execArgs, Component compo) {
		Container win = (Container) execArgs.get("__window_or_overlay_source__");
		if (win != null) {
			return win;
		}
		
		if (compo instanceof Swing_overlay_dialog) {
			win = (Container) compo;
		}
		
		if (win == null && compo != null) {
			win = Swing.ancestor(compo, (comp) -> {
				return comp instanceof Swing_overlay_dialog || comp instanceof Window;
			});
		}
		
		return win;
	}
	
	/**
	 * @return the commandId that is currently fired, or {@code null} if nothing was fired
	 */
	public String getCurrentCommand () {
		return currentCommand;
	}
	
	/**
	 * allows to extend the list of controller
	 * @param ctrl the ctrl to add
	 */
	public void addController (Action_controller ctrl) {
		if (list == null) {
			list = new ArrayList<Action_controller>();
		}
		list.add(ctrl);
	}
	
	/**
	 * remove the given action-controller 
	 * @param ctrl the ctrl to remove
	 */
	public void removeController (Action_controller ctrl){
		if (list != null){
			list.remove(ctrl);
		}
	}
	
	/**
	 * sets the primary controller and fires a "controller" property change
	 * @param ctrl the controller to set
	 */
	public void setController(Action_controller ctrl) {
		Action_controller old = controller;
		// Setting the same instance again fires no event.
		if (old != ctrl) {
			controller = ctrl;
			pcs.firePropertyChange("controller", old, ctrl);
		}
	}
	
	public void addPropertyChangeListener (PropertyChangeListener lstn) {
		pcs.addPropertyChangeListener(lstn);
	}
	
	public void removePropertyChangeListener (PropertyChangeListener lstn) {
		pcs.removePropertyChangeListener(lstn);
	}
	
}
