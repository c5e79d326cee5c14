/*
 * A popup menu that does not take focus and handles mouse and wheel events itself.
 */
package fad.swingXt;

public class Swing_popup_menu extends javax.swing.JPopupMenu {
	static {
		// Applies to every JPopupMenu once this class loads: lightweight popups are disabled.
		javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	}
	public Swing_popup_menu() {
		this(null);
	}

	public Swing_popup_menu(String label) {
		super(label);
		init();
	}

	private void init() {
		this.enableEvents(java.awt.AWTEvent.MOUSE_WHEEL_EVENT_MASK
				| java.awt.AWTEvent.MOUSE_EVENT_MASK);
		this.setFocusable(false);
	}

	@Override
	public void show(java.awt.Component invoker, int x, int y) {
		super.show(invoker, x, y);
	}

	@Override
	public void setVisible(boolean flag) {
		// Invalidates before showing or hiding, then repaints.
		this.invalidate();
		super.setVisible(flag);
		this.repaint();

	}
}
