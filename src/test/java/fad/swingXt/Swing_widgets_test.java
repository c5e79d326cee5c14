package fad.swingXt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fad.swingXt.autocomplete.Swing_combobox_autocomplete;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.Filterable;
import fad.swingXt.filter.Filterline;
import fad.swingXt.renderer.ListRendererAdapter;
import fad.swingXt.renderer.TagRenderer;
import fad.swingXt.renderer.TagRendererController;
import fad.util.SystemUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Widgets of the Swing toolkit (the repaint manager's case needs a display: run under Xvfb with
 * HEADLESS=false).
 */
public class Swing_widgets_test {

	/// an option removed by its value leaves the panel too, not only the group
	@Test
	public void a_removed_radio_option_leaves_the_panel() {
		Swing_radio_group group = new Swing_radio_group();
		group.addOption("1", "Langsam");
		group.addOption("2", "Normal");
		assertTrue(group.removeOption("1"));
		List<JRadioButton> shown = Swing.components_by_class(group, JRadioButton.class);
		assertEquals(1, shown.size());
		assertEquals("2", shown.get(0).getActionCommand());
	}

	/// a combo box taken out of autocomplete gets its own arrow key actions back
	@Test
	public void an_undecorated_combo_box_moves_with_its_own_arrow_actions() {
		Swing_combobox<String> box = new Swing_combobox<>(new String[] {"Auto", "Haus"});
		Action next = box.getActionMap().get("selectNext");
		Swing_combobox_autocomplete.decorate(box);
		Swing_combobox_autocomplete.undecorate(box);
		assertSame(next, box.getActionMap().get("selectNext"));
	}

	/// Enter on an item the combo box's own Enter handling selects through the model leaves the list whole
	@Test
	public void enter_on_an_item_leaves_the_combo_box_list_whole() {
		Swing_combobox<String> box = new Swing_combobox<>(new String[] {"Auto", "Haus"});
		Swing_combobox_autocomplete.decorate(box);
		JTextField editor = (JTextField) box.getEditor().getEditorComponent();
		KeyEvent enter = new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
		for (KeyListener listener : editor.getKeyListeners())
			listener.keyPressed(enter);
		box.setSelectedItem("Haus");
		for (KeyListener listener : editor.getKeyListeners())
			listener.keyReleased(enter);
		assertEquals(2, box.getItemCount());
	}

	/// a view of the search field that keeps the filters put on it; its data model filters itself or not
	private static class Searched_view implements Filterable {
		final List<Filter> added = new ArrayList<>();
		final Data_model model;

		Searched_view(boolean filters_itself) {
			model = (Data_model) Proxy.newProxyInstance(Data_model.class.getClassLoader(), new Class<?>[] { Data_model.class },
					(proxy, method, args) -> method.getName().equals("hasFilterSupport") ? filters_itself : null);
		}

		public void setFilters(Filterline filters) { }
		public Filterline getFilters() { return new Filterline(); }
		public void addFilter(Filter... filters) { added.addAll(Arrays.asList(filters)); }
		public Data_model data_model() { return model; }
	}

	/// the search puts a view filter only on the view whose data model can't filter, not on the one that filters itself
	@Test(timeout = 10000)
	public void the_search_filters_only_the_view_that_cannot_filter_itself() throws Exception {
		Searched_view own = new Searched_view(true), other = new Searched_view(false);
		Swing_filter_field field = new Swing_filter_field();
		field.setText("Haus");
		field.setFilterable(own, other);
		int[] filtered = { 0 };
		while (filtered[0] == 0) {
			Thread.sleep(10);
			SwingUtilities.invokeAndWait(() -> filtered[0] = other.added.size());
		}
		assertEquals(0, own.added.size());
	}

	/// a panel squeezed in its viewport below its minimum height still grows with the rows added later
	@Test
	public void a_squeezed_panel_grows_with_rows_added_later() {
		Swing_panel panel = new Swing_panel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(row());
		JViewport viewport = new JViewport();
		viewport.setView(panel);
		viewport.setSize(100, 10);
		assertFalse(panel.getScrollableTracksViewportHeight());
		panel.add(row());
		// a shown panel is invalidated by the add
		panel.invalidate();
		assertEquals(80, panel.getPreferredSize().height);
	}

	private static JPanel row() {
		JPanel row = new JPanel();
		row.setPreferredSize(new Dimension(50, 40));
		row.setMinimumSize(new Dimension(50, 20));
		return row;
	}

	/// a shown label changed off the event dispatch thread (its revalidation asked for) is reported
	@Test
	public void a_shown_component_changed_off_the_event_thread_is_reported() throws Exception {
		Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		JLabel label = new JLabel("Krause");
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(label);
			frame.pack();
			frame.setVisible(true);
		});
		List<LogRecord> warnings = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { warnings.add(r); }
			public void flush() { }
			public void close() { }
		};
		SystemUtil.logger.addHandler(handler);
		try {
			new Swing_repaint_manager().addInvalidComponent(label);
		} finally {
			SystemUtil.logger.removeHandler(handler);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		assertEquals(1, warnings.size());
	}

	/// Tab from a field passes over a disabled button to the next field
	@Test
	public void tab_passes_over_a_disabled_button() throws Exception {
		Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		JTextField name = new JTextField("Krause");
		JButton send = new JButton("Senden");
		send.setEnabled(false);
		JTextField city = new JTextField("Bonn");
		JFrame frame = new JFrame();
		Component[] next = new Component[1];
		SwingUtilities.invokeAndWait(() -> {
			JPanel panel = new JPanel();
			panel.add(name);
			panel.add(send);
			panel.add(city);
			frame.add(panel);
			frame.pack();
			frame.setVisible(true);
			next[0] = new Swing_panel.Swing_focus_traversal_policy().getComponentAfter(frame, name);
			frame.dispose();
		});
		assertEquals(city, next[0]);
	}

	/// the shared tag renderer shows only the cell it renders now, not the cells before it
	@Test
	public void the_tag_renderer_shows_only_the_current_cell() {
		Swing_list list = new Swing_list(new Object[] { "Kunde", "Interessent" });
		ListRendererAdapter renderer = new ListRendererAdapter(new TagRendererController());
		renderer.getListCellRendererComponent(list, "Kunde", 0, false, false);
		TagRenderer tags = (TagRenderer) renderer.getListCellRendererComponent(list, "Interessent", 1, false, false);
		assertEquals(1, tags.getComponentCount());
		assertEquals("Interessent", ((JLabel) tags.getComponent(0)).getText());
	}
}
