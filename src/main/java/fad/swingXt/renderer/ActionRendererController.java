/*
 * Renders a javax.swing.Action as a padded label showing its name, with a 16-pixel enabled icon
 * when the action is a Swing_action_base; Swing_action_list actions are shown in bold. A click
 * runs the action unless it is a Swing_action_list. The click path reads the Action from a
 * DefaultMutableTreeNode's user object.
 */
package fad.swingXt.renderer;

import fad.swingXt.GUIUtils;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.resource.IIconSource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

public class ActionRendererController extends LabelRendererController {

	@Override
	protected void configureContent() {
		// During configure the value must be an Action; any other type fails the cast, and a null
		// value fails at getValue.
		Action a = (Action) getValue();
		final String actionName = (String) a.getValue(Action.NAME);
		if (a instanceof Swing_action_list) {
			// configureState has just reset the font from the parent, so the bold font does not
			// carry over to the next cell.
			getRendererComponent().setFont(getRendererComponent().getFont().deriveFont(Font.BOLD));
		}
		Icon icon = null;

		if (a instanceof Swing_action_base) {
			icon = ((Swing_action_base) a).getIcon(IIconSource.IconSize.SIZE_16, IIconSource.IconType.ENABLED);
		}

		// configureContent runs after configureBorder, so this 10-pixel side padding replaces the
		// inherited border.
		getRendererComponent().setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		getRendererComponent().setText(actionName);
		getRendererComponent().setIcon(icon);
		if (!(a instanceof Swing_action_list)) {
		}
	}

	@Override
	public void doClick(Point point) {
		// Outside configure the per-cell value is cleared, so getValue goes through the adapter,
		// which must return a tree node here.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getValue();
		Action a = (Action) node.getUserObject();
		// The event's source is the adapter's component, its id is 0 and its command comes from
		// ACTION_COMMAND_KEY.
		if (a != null && !(a instanceof Swing_action_list))
			a.actionPerformed(new ActionEvent(getComponentAdapter().getComponent(), 0, (String) a.getValue(Action.ACTION_COMMAND_KEY)));
	}

	@Override
	public boolean hasRollover(Point point) {
		return true;
	}

	/**
	 * A label painted as a filled rounded badge with centered text; in the selected state the text
	 * is cut out of the badge.
	 */
	@SuppressWarnings("unused")
	private class BadgeJLabel extends JLabel {

		private boolean selected = false;
		private Color	textBadgeColor, activeUnselectedBadgeColor, inactiveUnselectedBadgeColor;
		private Color	selectedBadgeColor;

		public BadgeJLabel() {
			super();
			setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		}

		public void setState(String text) {
			setState(text, false);
		}

		public void setState(String text, boolean selected) {
			setText(text);
			this.selected = selected;
		}

		private Color getTextBadgeColor() {
			return textBadgeColor;
		}

		private Color getSelectedBadgeColor() {
			return selectedBadgeColor;
		}

		private Color getUnselectedBadgeColor(boolean active) {
			return active ? activeUnselectedBadgeColor : inactiveUnselectedBadgeColor;
		}

		public void setSelectedBadgeColor(Color selectedBadgeColor) {
			this.selectedBadgeColor = selectedBadgeColor;
		}

		public void setTextBadgeColor(Color textBadgeColor) {
			this.textBadgeColor = textBadgeColor;
		}

		public void setActiveUnselectedBadgeColor(Color activeUnselectedBadgeColor) {
			this.activeUnselectedBadgeColor = activeUnselectedBadgeColor;
		}

		public void setInactiveUnselectedBadgeColor(Color inactiveUnselectedBadgeColor) {
			this.inactiveUnselectedBadgeColor = inactiveUnselectedBadgeColor;
		}

		@Override
		protected void paintComponent(Graphics g) {
			// render antialiased badges by creating a BufferedImage and
			// using the negative alpha composite to punch out the text
			BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.setFont(getFont());
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Unselected badges change color with whether the parent window has focus.
			g2d.setColor(selected ? getSelectedBadgeColor() : getUnselectedBadgeColor(GUIUtils.hasParentWindowFocus(this)));

			getInsets();
			// Using the height as the arc gives fully round ends; a 20-pixel-high badge has ends
			// of radius 10.
			g2d.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
			g2d.setColor(getTextBadgeColor());
			if (selected) {
				// DstOut erases badge pixels under the glyphs, so the selected text shows through
				// as transparent.
				g2d.setComposite(AlphaComposite.DstOut);
			} else {
				g2d.setComposite(AlphaComposite.SrcOver);
			}
			Rectangle bounds = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), getText()).getVisualBounds().getBounds();
			int x = (getWidth() / 2) - (g2d.getFontMetrics().stringWidth(getText()) / 2);
			// bounds.y is negative above the baseline. With a height of 20 and a glyph height of 9
			// at y -9, this gives 10 - 4 + 9 = 15.
			int y = ((getHeight() / 2) - (bounds.height / 2) - bounds.y);
			g2d.drawString(getText(), x, y);
			g.drawImage(bi, 0, 0, null);
			g2d.dispose();
		}

	}

}
