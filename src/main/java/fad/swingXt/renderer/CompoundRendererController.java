/*
 * Shows several child renderer controllers side by side in one panel, so one cell holds all of
 * them. installContext passes the same cell context to this controller and to each child in turn.
 * createRendererComponent places each child's renderer component in a single GridBagLayout row,
 * and the last child takes up any extra width. doClick sends a click to every child before
 * handling it itself.
 */
package fad.swingXt.renderer;

import fad.swingXt.GUIUtils;
import fad.swingXt.filter.Component_adapter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CompoundRendererController extends
		AbstractRendererController<JComponent> {

	private List<RendererController> children;

	public CompoundRendererController(List<RendererController> children) {
		// The list is wrapped as an unmodifiable view, so this controller cannot add or remove
		// children, although changes the caller makes to the passed list still show through.
		this.children = Collections.unmodifiableList(children);
	}

	@Override
	public void installContext(Component_adapter adapter, JComponent co,
			Object value, int row, int col, boolean isSelected,
			boolean hasFocus, boolean editable, boolean ctx) {
		super.installContext(adapter, co, value, row, col, isSelected, hasFocus,
				editable, ctx);

		for (RendererController c : children) {
			c.installContext(adapter, co, value, row, col, isSelected, hasFocus,
					editable, ctx);
		}
	}

	/**
	 * Repaint requests are dropped, so changing child contents while stamping a cell does not
	 * schedule repaints of this panel.
	 */
	private class Panel extends JPanel {

		// Override in order to leave the rendererComponent inactive
		@Override
		public void repaint() {
		}

		// Override in order to leave the rendererComponent inactive
		@Override
		public void repaint(final long tm, final int x, final int y,
				final int width, final int height) {
		}

		// Override in order to leave the rendererComponent inactive
		@Override
		public void repaint(final Rectangle r) {
		}
	}

	@Override
	protected JComponent createRendererComponent() {

		JComponent panel = new Panel();

		Rectangle bounds = getComponentAdapter().getCellBounds(getRow(),
				getCol());
		int h = bounds.height;
		int w = bounds.width;

		panel.setLayout(new GridBagLayout());

		int i = 0;
		for (RendererController c : children) {
			JComponent comp = c.getRendererComponent();
			// Each child goes into column i of row 0, anchored west and left at its preferred
			// size.
			GridBagConstraints gbc = GUIUtils.makeGBC(i, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					GUIUtils.EMPTY_INSETS);
			// Only the last column gets weightx 1, so with three children columns 0 and 1 keep
			// their width and column 2 takes all the spare space.
			if (i == children.size() - 1)
				gbc.weightx = 1;
			panel.add(comp, gbc);
			i++;
		}

		return panel;

	}

	@Override
	public void doClick(Point releaseLoc) {
		// Each child is cast to AbstractRendererController; a child of any other
		// RendererController type makes this throw ClassCastException.
		for (RendererController c : children) {
			((AbstractRendererController<?>) c).doClick(releaseLoc);
		}
		super.doClick(releaseLoc);
	}

	/**
	 * The content comes from the children's renderer components, which get their own contexts in
	 * installContext.
	 */
	@Override
	protected void configureContent() {

	}
}
