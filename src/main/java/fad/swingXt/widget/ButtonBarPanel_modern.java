/*
 * Lays out a button bar with MigLayout on an inner panel, either as a one-column stack or as a
 * single row, depending on the constructor's orientation. createUI puts that panel into a
 * BorderLayout, and getButtonContainer installs the layout once. After that, add, addFixed and
 * addFiller attach components to the panel directly with MigLayout constraints, while the gap
 * methods add nothing.
 */
package fad.swingXt.widget;

import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * An implementation of button bars using MigLayout
 */
public class ButtonBarPanel_modern extends JComponent implements SwingConstants {

	protected Swing_panel bar = new Swing_panel();
	/**
	 * Only VERTICAL gives the stacked layout; any other value yields a row.
	 */
	private int orientation = SwingConstants.VERTICAL; // default to vertical layout

	public ButtonBarPanel_modern(int orientation, int stretch_hint) {
		this.orientation = orientation;
		createUI();
	}

	protected void createUI() {

		Stopwatch stopwatch = Stopwatch.emplace_started();

		//close existing
		removeAll();

		setLayout(new BorderLayout());
		Container editor = getButtonContainer(); // Create the main UI panel
		add(editor); //add the button panel

		Swing.revalidate_component(bar);

		if (stopwatch.is_slow()) {
			SystemUtil.logger.warning("ButtonBarPanel_modern::createUI" + stopwatch);
		}

	}

	/**
	 * Create and layout the button panel
	 */
	protected Container getButtonContainer() {
		bar.setOpaque(false);
		bar.setLayout(createMigLayout());
		return bar;
	}

	private MigLayout createMigLayout() {
		if (this.orientation == VERTICAL) {
			// No insets or gaps; wrap 1 puts each component on its own row, and the single column
			// grows and fills, so every button takes the full width.
			return new MigLayout("novisualpadding, ins 0, gap 0, wrap 1, fillx", "[grow, fill]", "");
		}
		//HORIZONTAL
		return new MigLayout("novisualpadding, ins 0, gap 0, fillx", "", "");
	}

	public void add(JComponent btn) {
		this.add(btn, 75, 23);
	}

	public void addGap() {
	}

	public void addUnrelatedGap() {
	}

	public void addFiller() {
		// An empty panel with push and grow soaks up the spare space, pushing later components to
		// the far end.
		bar.add(new JPanel(), "push, grow");
	}

	public void addGap(int gap) {
	}

	/**
	 * add a button component to the bar; width and height are ignored
	 */
	public void add(JComponent btn, int width, int height) {
		// The width and height are not used; grow lets the button expand with its cell.
		bar.add(btn, "grow");
	}

	public void addFixed(JComponent btn) {
		// Without constraints the component keeps its preferred size.
		bar.add(btn);
	}

	public Component[] getButtons() {
		return bar.getComponents();
	}

	public void removeAllButtons() {
		// Clears only the children; the panel and its MigLayout stay installed, so adding again
		// works without a rebuild.
		bar.removeAll();
	}

	public void remove(AbstractButton btn) {
		bar.remove(btn);
	}

	public static void main(String[] args) {
		ButtonBarPanel_modern bar = new ButtonBarPanel_modern(SwingConstants.HORIZONTAL, 1);
		bar.add(new JButton("test1"));
		bar.addFiller();
		bar.add(new JButton("test2"));
		bar.addGap();
		bar.add(new JButton("test3"));
		Swing_frame f = new Swing_frame("test modern");
		f.addComponent(bar);
		f.setSize(400, 400);
		f.setVisible(true);
	}

}
