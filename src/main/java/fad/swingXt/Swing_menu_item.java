/*
 * Provides a JMenuItem that is opaque, has no background of its own and paints with text
 * anti-aliasing; each constructor forwards to JMenuItem's and then calls init.
 */
package fad.swingXt;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Opaque menu item painted with text anti-aliasing.
 */
public class Swing_menu_item extends JMenuItem {
  public Swing_menu_item() {
    super();
    init();
  }

  public Swing_menu_item(Icon icon) {
    super(icon);
    init();
  }

  public Swing_menu_item(String text) {
    super(text);
    init();
  }

  public Swing_menu_item(Action a) {
    super(a);
    init();
  }

  public Swing_menu_item(String text, Icon icon) {
    super(text, icon);
    init();
  }

  public Swing_menu_item(String text, int mnemonic) {
    super(text, mnemonic);
    init();
  }

  private void init() {
    setOpaque(true);
    // A null background makes getBackground return the parent's colour, so the opaque fill matches
    // the menu.
    setBackground(null);
  }

  @Override
  public void paint(Graphics graphics) {
    Swing.setup_text_anti_aliasing(graphics);
    super.paint(graphics);
  }
}
