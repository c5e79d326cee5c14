/*
 * On install, makes toolbar buttons transparent and unfocusable, gives them 5-pixel padding and
 * puts their text below the icon.
 */
package fad.swingXt.plaf.osx;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Esto pinta los botones de la toolBar.
 *
 */
class TigerToolBarButtonUI extends BasicButtonUI {

    /** Crea un TigerToolBarButtonUI */
    public TigerToolBarButtonUI() {
    }

    /** {@inheritDoc} */
    @Override public void installUI(final JComponent c) {
        super.installUI(c);

        final AbstractButton b = (AbstractButton) c;
        b.setContentAreaFilled(false);
        b.setOpaque(false);
        b.setFocusable(false);
        b.setMargin(new Insets(5, 5, 5, 5));
        // An empty border, so painting it only leaves 5 pixels of space on each side.
        b.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        b.setBorderPainted(true);
        // Text goes under the icon, centered horizontally.
        b.setVerticalTextPosition(JLabel.BOTTOM);
        b.setHorizontalTextPosition(JLabel.CENTER);
    }
}
