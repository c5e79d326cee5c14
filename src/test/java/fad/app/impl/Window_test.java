/*
 * Builds main windows, pages, views and menu popups against the Application set up by
 * Test_application, with every Swing step run through invokeAndWait. Two_view_page lays out two
 * views whose descriptors name Text_view, so the window's page creates them from the descriptors.
 * Each page test then checks the views, the active view and the window's component, and closes
 * views or the whole window. The last two tests send mouse events straight to a menu popup's
 * button and to a context view's action tree and check what they do.
 */
package fad.app.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fad.app.IApplicationPage;
import fad.app.IPageDescriptor;
import fad.app.IPageLayoutBuilder;
import fad.app.IView;
import fad.app.impl.view.ViewDescriptor;
import fad.app.impl.view.View_base;
import fad.app.page.History_page;
import fad.app.page.PageLayoutConstraint;
import fad.app.page.Tabbed_page;
import fad.swingXt.Swing_menu_window;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.renderer.BadgeContentProvider;
import fad.swingXt.view.ContextView;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window opens a page whose views are built from descriptors (needs a display: run under
 * Xvfb with HEADLESS=false).
 */
public class Window_test {

	/**
	 * The view the descriptors name: its id comes from its descriptor and its component is a label
	 * showing its name.
	 */
	public static class Text_view extends View_base {
		@Override
		public String getId() {
			return getDescriptor().getId();
		}

		@Override
		protected JComponent create_component() {
			return new JLabel(getName());
		}
	}

	/**
	 * A descriptor that makes the page build a Text_view with the given id and name.
	 */
	private static ViewDescriptor view_descriptor(String id, String name) {
		ViewDescriptor d = new ViewDescriptor();
		d.setId(id);
		d.setName(name);
		d.setViewClass(Text_view.class);
		return d;
	}

	/**
	 * Only the layout matters to these tests; the other getters return fixed values or null.
	 */
	private static class Two_view_page implements IPageDescriptor {
		public String getId() { return "customers"; }
		public String getName() { return "Kunden"; }
		public boolean isUsingTitlebar() { return false; }
		public BadgeContentProvider getBadgeContentProvider() { return null; }
		public boolean isFilteringEnabled() { return false; }
		public String getFilterFieldPlaceholder() { return null; }
		public ActionMap getActionMap() { return null; }

		public void createInitialLayout(IPageLayoutBuilder layout) {
			// The views are added in this order, and getViews reports them in it: "list" first,
			// "details" second.
			layout.add_view(view_descriptor("list", "Liste"), PageLayoutConstraint.create("list", null, 0.3f, 1));
			layout.add_view(view_descriptor("details", "Details"), PageLayoutConstraint.create("details", "list", 0.7f, 2));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Test_application.start();
	}

	@Test
	public void page_with_two_views_from_descriptors() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Default_application_window window = new Default_application_window();
			window.showPage(new Two_view_page());

			IApplicationPage page = window.getPage();
			IView[] views = page.getViews();
			assertEquals(2, views.length);
			assertEquals("list", views[0].getId());
			assertEquals("Details", views[1].getName());
			// the last view added that can be active is the active one
			assertSame(views[1], page.getActiveView());
			for (IView view : views) {
				assertSame(page, view.getPage());
				assertTrue(SwingUtilities.isDescendingFrom(view.getComponent(), window.getComponent()));
			}
			assertTrue(window.getComponent().isVisible());

			// Closing the window closes its views: the page has none and no active view left, and
			// the window is no longer displayable.
			assertTrue(window.close());
			assertEquals(0, page.getViews().length);
			assertNull(page.getActiveView());
			assertTrue(!((Window) window.getComponent()).isDisplayable());
		});
	}

	@Test
	public void a_history_page_closes_a_view_its_descriptor_made() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Default_application_window window = new Default_application_window();
			// Set before showPage, so the page the window builds is a History_page.
			window.setPageClass(History_page.class);
			window.showPage(new Two_view_page());
			IApplicationPage page = window.getPage();
			// close returns true for the view it closed, and only "list" remains.
			assertTrue(page.close(page.getView("details")));
			assertEquals(1, page.getViews().length);
			assertEquals("list", page.getViews()[0].getId());
			assertTrue(window.close());
		});
	}

	@Test
	public void a_tabbed_page_drops_the_tab_of_its_last_closed_view() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Default_application_window window = new Default_application_window();
			window.setPageClass(Tabbed_page.class);
			window.showPage(new Two_view_page());
			IApplicationPage page = window.getPage();
			// A Tabbed_page's component is a tabbed pane with one tab per view; closing both views
			// leaves no tab.
			JTabbedPane tabs = (JTabbedPane) page.getComponent();
			assertEquals(2, tabs.getTabCount());
			assertTrue(page.close(page.getView("details")));
			assertTrue(page.close(page.getView("list")));
			assertEquals(0, page.getViews().length);
			assertEquals(0, tabs.getTabCount());
			assertTrue(window.close());
		});
	}

	// the pointer moving from a menu popup's first item to its second (the first item's exit, inside the popup)
	// leaves the popup open; leaving the popup closes it
	@Test
	public void a_menu_popup_stays_open_while_the_pointer_moves_between_its_items() throws Exception {
		Swing_menu_window menu = new Swing_menu_window(null);
		JButton first = new JButton("Neue Person");
		SwingUtilities.invokeAndWait(() -> {
			menu.getContentPane().setLayout(new BoxLayout(menu.getContentPane(), BoxLayout.Y_AXIS));
			menu.getContentPane().add(first);
			menu.getContentPane().add(new JButton("Neue Notiz"));
			menu.pack();
			menu.setLocation(100, 100);
			menu.setVisible(true);
		});
		// The exit point lies below the first button, where the second button sits in the vertical
		// box, so the pointer is still inside the popup.
		SwingUtilities.invokeAndWait(() -> first.dispatchEvent(
			new MouseEvent(first, MouseEvent.MOUSE_EXITED, 0, 0, 5, first.getHeight() + 5, 0, false)));
		// An empty invokeAndWait lets events queued before it, such as work the exit handler
		// posted, run before the check.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(menu.isVisible());
		SwingUtilities.invokeAndWait(() -> first.dispatchEvent(
			new MouseEvent(first, MouseEvent.MOUSE_EXITED, 0, 0, -5, 5, 0, false)));
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(menu.isVisible());
	}

	/// a plain click on a node of the context view's action tree runs the node's action
	@Test
	public void a_click_in_the_context_view_runs_its_action() throws Exception {
		// Collects the action command of each run of the action.
		List<String> runs = new ArrayList<>();
		Swing_action action = new Swing_action("cmd_a", "A", false);
		action.addActionListener(e -> runs.add(e.getActionCommand()));
		// Registered under "context", the id the context view is built with, so the view's tree
		// shows this list and its action.
		Swing_action_list list = new Swing_action_list(new Swing_action("cmd_context", "Kontext"));
		list.add(action);
		Application.getInstance().getActionManager().addActionList("context", list);
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = (JTree) ((JScrollPane) new ContextView("context").getTreeView()).getViewport().getView();
			// Sized by hand so the tree has row bounds without being laid out in a window.
			tree.setSize(180, 100);
			Rectangle row = tree.getRowBounds(0);
			// Button 1 pressed one pixel inside the first row with a click count of 1 and no
			// modifier is the plain click.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
					row.x + 1, row.y + 1, 1, false, MouseEvent.BUTTON1));
		});
		// The action ran exactly once, with its own command.
		assertEquals(List.of("cmd_a"), runs);
	}
}
