/*
 * Turns on text anti-aliasing on the Graphics before JMenu's standard painting; the constructors
 * only forward to JMenu's.
 */
package fad.swingXt;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Menu painted with text anti-aliasing.
 */
public class Swing_menu extends JMenu {
  public Swing_menu() {
    super();
  }

  public Swing_menu(String s) {
    super(s);
  }

  public Swing_menu(Action a) {
    super(a);
  }

  public Swing_menu(String s, boolean b) {
    super(s, b);
  }

  @Override
  public void paint(Graphics graphics) {
    Swing.setup_text_anti_aliasing(graphics);
    super.paint(graphics);
  }
}
