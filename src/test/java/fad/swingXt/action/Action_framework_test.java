/*
 * Tests the action framework. Counting_controller answers the single command cmd_x, records each
 * run as the command and its parameter p, and fires enablement changes to its listeners. A
 * Swing_action bound to a controller mirrors its enablement and runs through it. A controller set
 * explicitly stays when the focus root moves. A listener removed from a weak listener set can be
 * collected. A plain Swing Action serves as a controller through an adapter. The shared dispatcher
 * does not re-enter a running controller. Mnemonics are read from action definitions. Action lists
 * become menus with separators and submenus, dynamic lists rebuild their members on each use, and
 * a menu item finds its window.
 */
package fad.swingXt.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fad.collection.WeakEventListenerSet;
import fad.swingXt.Swing;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.junit.Test;

/**
 * The action framework: an action follows its controller's enablement, runs through it, and
 * action lists group actions into menus.
 */
public class Action_framework_test {

	/** A controller of one command that counts its runs. */
	private static class Counting_controller extends AbstractActionController {
		/**
		 * Read by isEnabled; changed only through enable, so that listeners are told.
		 */
		boolean enabled = true;
		final List<String> runs = new ArrayList<>();

		@Override
		public boolean hasAction(String cmd) {
			return "cmd_x".equals(cmd);
		}

		@Override
		public boolean isEnabled(String cmd) {
			// Unknown commands are disabled whatever the flag says.
			return hasAction(cmd) && enabled;
		}

		@Override
		public boolean execute(String cmd, Map<Object, Object> parameters) {
			// The parameter p is recorded, so with "1" a run records "cmd_x=1".
			runs.add(cmd + "=" + parameters.get("p"));
			return true;
		}

		void enable(boolean b) {
			enabled = b;
			// Listeners, such as an action bound to this controller, update their enablement from
			// this event.
			fireEnabledChanged("cmd_x", b);
		}
	}

	@Test
	public void action_follows_and_runs_through_its_controller() throws Throwable {
		Counting_controller ctrl = new Counting_controller();
		Swing_action action = new Swing_action("cmd_x", "X");
		action.setController(ctrl);
		// The action takes its enablement from the controller as soon as the controller is set.
		assertTrue(action.isEnabled());

		action.putParameter("p", "1");
		// The action's parameters are passed to the controller's execute.
		assertTrue(action.execute());
		assertEquals(List.of("cmd_x=1"), ctrl.runs);

		ctrl.enable(false);
		assertFalse("the action follows the controller's state", action.isEnabled());
		// A disabled action returns false without calling the controller, so the count stays at 1.
		assertFalse("a disabled command does not run", action.execute());
		assertEquals(1, ctrl.runs.size());

		ctrl.enable(true);
		assertTrue(action.isEnabled());
	}

	@Test
	public void a_controller_given_stays_when_the_focus_moves() throws Throwable {
		// as the buttons of a wizard (its Weiter) that their container controls
		Counting_controller ctrl = new Counting_controller();
		Swing_action action = new Swing_action("cmd_x", "X");
		action.setController(ctrl);
		// A fresh panel as focus cycle root moves the focus context, yet the controller set
		// explicitly must still be returned and run.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot(new JPanel());
		assertSame(ctrl, action.getController());
		action.putParameter("p", "2");
		assertTrue(action.execute());
		assertEquals(List.of("cmd_x=2"), ctrl.runs);
	}

	@Test
	public void a_state_listener_taken_off_again_is_let_go() throws Exception {
		// the state listeners of a record's canvas (Managed_swing_canvas), as an action leaves its controller
		WeakEventListenerSet<ActionStateListener> listeners = new WeakEventListenerSet<>();
		// The listener's methods do nothing; only its reachability is tested.
		ActionStateListener listener = new ActionStateListener() {
			public void on_state_change() {}
			public void enablementStateChanged(String command, boolean enabled) {}
		};
		listeners.add(listener);
		// After the remove, only the local variable still references the listener.
		listeners.remove(listener);
		WeakReference<ActionStateListener> gone = new WeakReference<>(listener);
		listener = null;
		// Up to 50 collections with 20 ms pauses, about one second, until the weak reference is
		// cleared; a null proves the set keeps no strong reference.
		for ( int i = 0; i < 50 && gone.get() != null; i++ ) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(gone.get());
	}

	@Test
	public void plain_swing_action_runs_as_controller() throws Throwable {
		List<String> fired = new ArrayList<>();
		Action plain = new AbstractAction("plain") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Records the command the event carries, to show that the adapter passes it on.
				fired.add(e.getActionCommand());
			}
		};
		plain.putValue(Action.ACTION_COMMAND_KEY, "cmd_plain");
		// The adapter answers only for the command stored under ACTION_COMMAND_KEY.
		ActionControllerToAction ctrl = new ActionControllerToAction(plain);
		assertTrue(ctrl.hasAction("cmd_plain"));
		assertFalse(ctrl.hasAction("cmd_other"));
		assertTrue(ctrl.execute("cmd_plain", new java.util.HashMap<>()));
		assertEquals(List.of("cmd_plain"), fired);
		plain.setEnabled(false);
		// The adapter's enablement mirrors the wrapped action, and a disabled action is not run.
		assertFalse(ctrl.isEnabled("cmd_plain"));
		assertFalse(ctrl.execute("cmd_plain", new java.util.HashMap<>()));
	}

	/** A controller that dispatches other commands while it runs is not run again from inside itself. */
	@Test
	public void a_running_controller_is_not_dispatched_to_from_inside_itself() throws Throwable {
		// The dispatcher is one instance for the whole program, so the controllers are removed
		// again in finally.
		Action_dispatcher dispatcher = Action_dispatcher.getInstance();
		List<String> runs = new ArrayList<>();
		// Answers cmd_y instead of cmd_x, and keeps the inherited enabled flag and run list.
		Counting_controller saver = new Counting_controller() {
			@Override
			public boolean hasAction(String cmd) {
				return "cmd_y".equals(cmd);
			}
		};
		AbstractActionController outer = new AbstractActionController() {
			@Override
			public boolean hasAction(String cmd) {
				return "cmd_x".equals(cmd);
			}

			@Override
			public boolean isEnabled(String cmd) {
				return hasAction(cmd);
			}

			@Override
			public boolean execute(String cmd, Map<Object, Object> parameters) throws Throwable {
				runs.add(cmd);
				// Only the first run dispatches, so the second call from the test below does not
				// nest again.
				if (runs.size() == 1) {
					// Another controller is reached while this one runs, but dispatching back to
					// cmd_x returns false.
					assertTrue(dispatcher.execute("cmd_y", null, "menu"));
					assertFalse(dispatcher.execute("cmd_x", null, "menu"));
				}
				return true;
			}
		};
		dispatcher.addController(outer);
		dispatcher.addController(saver);
		try {
			// One outer run and one nested run of the other controller are expected.
			assertTrue(dispatcher.execute("cmd_x", null, "button"));
			assertEquals(List.of("cmd_x"), runs);
			assertEquals(1, saver.runs.size());
			// Once the first run has finished, the controller is reachable again.
			assertTrue("after the run the controller is reached again", dispatcher.execute("cmd_x", null, "button"));
			assertEquals(2, runs.size());
		} finally {
			dispatcher.removeController(saver);
			dispatcher.removeController(outer);
		}
	}

	/** A lower-case mnemonic in the action definitions works as the letter's key. */
	@Test
	public void a_lower_case_mnemonic_is_the_letters_key() throws Exception {
		Action_mgr mgr = new Action_mgr();
		// A nested action list inside the menu bar list; the lower-case mnemonic s must give the
		// same key code as an upper-case D does.
		mgr.loadActions(new java.io.ByteArrayInputStream(("<actions><action-list id=\"menuBar\" name=\"Men\u00fc\">"
				+ "<action-list id=\"cmd_file\" name=\"Datei\" mnemonic=\"D\">"
				+ "<action id=\"menu_backup\" name=\"Daten sichern\" docommand=\"cmd_backup_timemachine\" mnemonic=\"s\"/>"
				+ "</action-list></action-list></actions>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		assertEquals(java.awt.event.KeyEvent.VK_S, mgr.getAction("menu_backup").getValue(Action.MNEMONIC_KEY));
		assertEquals(java.awt.event.KeyEvent.VK_D, mgr.getAction("cmd_file").getValue(Action.MNEMONIC_KEY));
	}

	@Test
	public void action_lists_group_actions_into_menus() {
		Swing_action named = new Swing_action("cmd_menu", "Datei");
		// The list takes its name and id from the action it is built on.
		Swing_action_list list = new Swing_action_list(named);
		list.add(new Swing_action("cmd_a", "A"));
		// A null entry stands for a separator; addGap adds another entry, so size counts A, null,
		// B, the gap and the submenu as 5.
		list.add(null);
		list.add(new Swing_action("cmd_b", "B"));
		list.addGap();
		Swing_action_list sub = new Swing_action_list(new Swing_action("cmd_sub", "Mehr"));
		sub.add(new Swing_action("cmd_c", "C"));
		list.add(sub);

		assertEquals("the list shows the action it is built on", "Datei", list.getName());
		assertEquals("cmd_menu", list.getId());
		assertEquals(5, list.size());

		// Both the null entry and the gap become JSeparators, and the nested list becomes a JMenu.
		JPopupMenu popup = new Swing_action_factory(new Action_mgr()).createPopupMenu(list);
		// A, separator, B, separator (for the gap), submenu Mehr
		assertEquals(5, popup.getComponentCount());
		assertTrue(popup.getComponent(1) instanceof JSeparator);
		assertTrue(popup.getComponent(3) instanceof JSeparator);
		assertEquals("Mehr", ((javax.swing.JMenu) popup.getComponent(4)).getText());
	}

	@Test
	public void dynamic_list_creates_its_members_on_each_use() {
		List<Action> source = new ArrayList<>();
		Swing_dynamic_action_list dynamic = new Swing_dynamic_action_list() {
			@Override
			protected Collection<Action> create_children_actions() {
				// Returns a new copy on each call, so later changes to the source show up in the
				// list.
				return new ArrayList<>(source);
			}
		};
		assertEquals(0, dynamic.size());
		source.add(new Swing_action("cmd_h", "H"));
		// The list was not rebuilt, yet size reflects the newly added action.
		assertEquals(1, dynamic.size());
		assertEquals("H", dynamic.get(0).getValue(Action.NAME));
	}

	/** A menu item, whose popup is hidden once it is chosen, runs its action for the menu bar's window. */
	@Test
	public void a_menu_item_finds_its_window_through_its_menu() {
		JFrame frame = new JFrame();
		try {
			JMenu menu = new JMenu("Synchronisation");
			// add returns the item it added.
			JMenuItem item = menu.add(new JMenuItem("Jetzt synchronisieren"));
			JMenuBar bar = new JMenuBar();
			bar.add(menu);
			frame.setJMenuBar(bar);
			// The item's parent is the menu's popup, so the window is reached through the menu
			// that invokes it and through the menu bar.
			assertSame(frame, Swing.window_ancestor(item));
		} finally {
			// Disposing releases the frame's native resources even when the assertion fails.
			frame.dispose();
		}
	}
}
