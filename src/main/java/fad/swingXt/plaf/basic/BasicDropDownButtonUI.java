package fad.swingXt.plaf.basic;

import fad.swingXt.INDropDownButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The button is split at getActionX: pressing to the left runs the action, pressing to the right
 * (or anywhere when there is no action) toggles the popup menu.
 */
public class BasicDropDownButtonUI extends BasicButtonUI {

	// the drop down arrow icon (enabled)
	protected static Icon arrow = null;

	// the drop down arrow icon (disabled)
	protected static Icon disabledArrow = null;

	// true when the mouse is hovering over the button
	protected boolean isHovering;

	// The popup menu listener
	protected PopupMenuListener popupMenuListener;

	// reference to current attached popup menu
	private JPopupMenu tmpMenu;

	// indicates whether the drop down is visible
	private boolean popupVisible;

	// true when the mouse is over the action part of the button,
	// so the separator before the arrow is drawn
	private boolean drawSeparator = false;

	// default constructor
	public BasicDropDownButtonUI() {
		// The arrows are static and shared. The first instance builds them from the text color
		// current at that moment.
		if (arrow == null) {
			arrow = getDropArrow(true);
			disabledArrow = getDropArrow(false);
		}
	}

	// creates a new BasicDropDownButtonUI
	public static ComponentUI createUI(JComponent c) {
		return new BasicDropDownButtonUI();
	}

	// installs some basic defaults
	@Override
	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
	}

	@Override
	protected BasicButtonListener createButtonListener(final AbstractButton b) {
		return new PlasticButtonListener(b);
	}

	// adds some extra listeners to the listener list
	@Override
	protected void installListeners(AbstractButton btn) {
		super.installListeners(btn);

		final INDropDownButton b = (INDropDownButton) btn;
		// The listener is attached to a menu only in showPopup. It tracks visibility so paint can
		// keep the button drawn pressed.
		popupMenuListener = new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				popupVisible = true;
				b.repaint();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				popupVisible = false;
				b.repaint();
			}
		};
	}

	@Override
	protected void uninstallListeners(AbstractButton b) {
		super.uninstallListeners(b);
		// detach from the last popup menu that was shown
		if (tmpMenu != null) {
			tmpMenu.removePopupMenuListener(popupMenuListener);
		}
	}

	private class PlasticButtonListener extends BasicButtonListener {

		private INDropDownButton btn;

		public PlasticButtonListener(AbstractButton b) {
			super(b);
			btn = (INDropDownButton) b;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Presses that do not go to normal button handling are consumed so the action does not
			// fire.
			if (btn.getAction() != null && (e.getX() < getActionX(btn)))
				super.mousePressed(e);
			else {
				e.consume();
				showPopup(btn);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// The release is marked consumed in the arrow area, but super still runs in both
			// cases.
			if (btn.getAction() == null || (e.getX() >= getActionX(btn)))
				e.consume();
			super.mouseReleased(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			super.mouseEntered(e);
			isHovering = true;
			// is our hot spot?
			if (e.getX() >= getActionX(btn)) {
				drawSeparator = false;
			} else
				drawSeparator = true;
			btn.repaint();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
			isHovering = false;
			btn.repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// repaint is queued, so the flag set below is already in place when painting runs.
			btn.repaint();
			if (e.getX() >= getActionX(btn)) {
				drawSeparator = false;
			} else
				drawSeparator = true;
		}
	}

	// paints the pressed state while the popup menu is visible, then the drop arrow
	@Override
	public void paint(Graphics g, JComponent cmp) {
		INDropDownButton btn = (INDropDownButton) cmp;

		if (popupVisible)
			paintButtonPressed(g, btn);
		super.paint(g, cmp);
		if (btn.getPopupMenu() != null) { // paint the drop arrow
			int actionX = getActionX(btn);
			// For a height of 24 this gives y = 10, and the 6-pixel arrow image covers rows 10 to
			// 15.
			int yPos = (btn.getHeight() / 2) - 2;
			// The separator is drawn only on hover over the action part, with an action present,
			// the popup hidden and the button enabled.
			if (btn.getAction() != null && isHovering && !popupVisible
					&& drawSeparator && btn.isEnabled()) {
				Color color = g.getColor();
				g.setColor(UIManager.getColor("Separator.foreground"));
				g.drawLine(actionX, 0, actionX, btn.getHeight());
				g.setColor(UIManager.getColor("Separator.background"));
				g.drawLine(actionX + 1, -4, actionX + 1, btn.getHeight());
				g.setColor(color);
			}
			// Centers the arrow right of actionX. For example, width 60, right inset 4 and arrow
			// 12 give actionX 46, and the arrow is drawn at x = 46 + (7 - 6) = 47.
			actionX = actionX
					+ ((btn.getWidth() - actionX) / 2 - getArrowIconWidth() / 2);
			getDropArrow(btn.isEnabled()).paintIcon(btn, g, actionX, yPos);
		}
	}

	@Override
	protected void paintIcon(Graphics g, JComponent cmp, Rectangle icon) {
		if (cmp instanceof INDropDownButton
				&& ((INDropDownButton) cmp).getPopupMenu() != null) {
			// This sets icon.x to the left inset, left-aligning the icon so the arrow area stays
			// free.
			icon.x -= icon.x - cmp.getInsets().left;
		}
		super.paintIcon(g, cmp, icon);
	}

	@Override
	protected void paintText(Graphics g, JComponent cmp, Rectangle text,
			String label) {
		if (cmp instanceof INDropDownButton
				&& ((INDropDownButton) cmp).getPopupMenu() != null) {
			INDropDownButton btn = (INDropDownButton) cmp;
			// Text starts at the left inset, then moves past the icon and its gap.
			text.x -= text.x - cmp.getInsets().left;
			text.x += (btn.getIcon() == null ? 0
					: btn.getIcon().getIconWidth() + btn.getIconTextGap());
		}
		super.paintText(g, cmp, text, label);
	}

	@Override
	public Dimension getPreferredSize(JComponent cmp) {
		Dimension dim = super.getPreferredSize(cmp);
		if (cmp instanceof INDropDownButton
				&& ((INDropDownButton) cmp).getPopupMenu() != null) {
			// Reserves the arrow's width so the arrow does not overlap the label.
			dim.width += getArrowIconWidth();
		}
		return dim;
	}

	// shows the button's popup menu below it, or hides it if already showing
	protected void showPopup(INDropDownButton btn) {
		if (!btn.isEnabled())
			return;
		JPopupMenu pMenu = btn.getPopupMenu();
		if (pMenu == null)
			return;
		// The listener moves to whichever menu is shown, so only one menu holds it and
		// uninstallListeners can detach it.
		if (tmpMenu == null) {
			tmpMenu = pMenu;
			tmpMenu.addPopupMenuListener(popupMenuListener);
		} else if (tmpMenu != pMenu) {
			tmpMenu.removePopupMenuListener(popupMenuListener);
			tmpMenu = pMenu;
			tmpMenu.addPopupMenuListener(popupMenuListener);
		}
		// Toggles the menu: it opens just below the button at (0, height), otherwise it is hidden.
		if (!pMenu.isVisible() && !popupVisible)
			pMenu.show(btn, 0, btn.getHeight());
		else
			pMenu.setVisible(false);
	}

	protected int getActionX(INDropDownButton btn) {
		// convenience method, default implementation returns getWidth() -
		// insets.right - buffer. Override to use the entire button instead
		return btn.getWidth() - btn.getInsets().right - getArrowIconWidth() + 2;
	}

	public Color getTextColor() {
		// best method to override if plugging into an existing
		// skinning service
		return UIManager.getColor("Button.foreground");
	}

	public int getArrowIconWidth() {
		// Returns 0 until an arrow icon has been built.
		if (arrow == null)
			return 0;
		else
			return arrow.getIconWidth();
	}

	protected Icon getDropArrow(boolean enabled) {
		// caches the icon for each state
		if (enabled) {
			if (arrow == null)
				arrow = getDropArrow(getTextColor());
			return arrow;
		}
		// create the DISABLED icon if it hasn't been created yet.
		if (disabledArrow == null)
			disabledArrow = getDropArrow(UIManager.getColor("Button.disabledText"));
		return disabledArrow;
	}

	protected Icon getDropArrow(Color c) {

		// Transparent 12x6 image. The points (2,1), (5,5), (9,1), (1,1) fill a downward-pointing
		// triangle.
		BufferedImage img = new BufferedImage(12, 6,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) img.getGraphics();
		g.setColor(c);
		int[] x = new int[] { 2, 5, 9, 1 };
		int[] y = new int[] { 1, 5, 1, 1 };
		g.fillPolygon(x, y, 4);
		g.dispose();
		return new ImageIcon(img);
	}
}
