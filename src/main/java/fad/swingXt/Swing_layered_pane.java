/*
 * Lays out the children of a root pane's layered pane, giving named overlay and close-button
 * components fixed bounds. doLayout walks the children under the tree lock, handles only the first
 * child whose name matches, and then returns without running the default layout.
 */
package fad.swingXt;

import java.awt.Component;

import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;

/**
 * Layered pane aware of installed side-bar on {@link Swing_root_pane}.
 */
public class Swing_layered_pane extends JLayeredPane {
  private final Swing_root_pane root_pane;

  Swing_layered_pane(Swing_root_pane rootPane) {
    this.root_pane = rootPane;
  }

  @Override
  public void doLayout() {
    synchronized (getTreeLock()) {
      for (int i = 0; i < getComponentCount(); i++) {
        Component comp = getComponent(i);
        String name = comp.getName();
        switch (name != null ? name : "") {
          case "sidebar_overlay":
          case "overlay_dialog":
            // Fills the whole pane; later children are not visited.
            comp.setBounds(0, 0, getWidth(), getHeight());
            // exit
            return;
          case "close_button":
            int btn_width = comp.getPreferredSize().width;
            // Example: with a pane 800 wide, a button 30 wide and a menu bar 20 high, the bounds
            // start at x 760, y 25.
            int y = 5;
            JMenuBar menuBar = root_pane.getJMenuBar();
            if (menuBar != null) {
              y += menuBar.getHeight();
            }
            comp.setBounds(
              getWidth() - btn_width - 10,
              y,
              btn_width,
              comp.getPreferredSize().height
            );
            // exit
            return;
        }
      }
    }
    // Reached only when no child carries one of the names above.
    super.doLayout();
  }
}
