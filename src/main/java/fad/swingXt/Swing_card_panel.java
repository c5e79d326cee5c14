package fad.swingXt;

import java.awt.CardLayout;
import java.awt.LayoutManager;

/** simple utility class based on {@link Swing_panel} and {@link CardLayout} so user does not have to keep assigning {@link CardLayout} everywhere. It also extends
 * {@link Swing_panel} so additional goodness is available. Since the panel layout is always {@link CardLayout} you cannot assign it manually. use getter to
 * get handle to {@link CardLayout} 
 * 
 * 
 */
public class Swing_card_panel extends Swing_panel {
	/** default constructor automatically sets layout to {@link CardLayout}. */
	public Swing_card_panel() {
		// switch to card layout
		super.setLayout(new CardLayout());
	}

	/** Card Panel manages layout by itself. User cannot override the layout. */
	@Override
	public void setLayout(LayoutManager mgr) {
		// do nothing. we have control on layout now.
	}

	/** return layout as up-cast to {@link CardLayout} */
	@Override
	public CardLayout getLayout() {
		// The constructor installs a CardLayout through super and setLayout ignores any other
		// layout, so the cast holds.
		return (CardLayout) super.getLayout();
	}

	/** 
	 * Shows the card matching passed property. user needs to apply corresponding property to a given card during addition
	 * @see CardLayout#show(java.awt.Container, String) */
	public void show_card(String property) {
		// A name that matches no card leaves the shown card unchanged, as CardLayout.show does.
		getLayout().show(this, property);
	}
}
